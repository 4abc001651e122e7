/*
 * Exposes the stored install channel and sub-channel as flows over
 * PreferencesKeys.preferencesFlow. It saves new values on PreferencesKeys' scope without blocking
 * the caller.
 */
package app.attribution

import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** The stored install channel and sub-channel, as ChannelResolver reads and saves them. */
object ChannelRepository {

    val installChannel: Flow<String?> = InstallChannelFlow(PreferencesKeys.preferencesFlow)

    val subChannel: Flow<String?> = SubChannelFlow(PreferencesKeys.preferencesFlow)

    fun setInstallChannel(channel: String) {
        // Saved on the attribution dispatcher; the caller does not wait for the write.
        PreferencesKeys.INSTANCE.launch {
            // edit applies the change to the DataStore as one atomic read-modify-write, and
            // collectors of the flows then see the new value.
            PreferencesKeys.dataStoreHolder.value.edit { it[PreferencesKeys.channelKey] = channel }
        }
    }

    fun setSubChannel(subChannel: String) {
        // The sub-channel is written through saveSubChannel on the same scope as the install
        // channel.
        PreferencesKeys.INSTANCE.launch { saveSubChannel(subChannel) }
    }
}
