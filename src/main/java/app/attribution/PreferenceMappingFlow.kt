/*
 * Forwards each Preferences snapshot downstream as the value stored under channelKey, or null when
 * that key is absent.
 */
package app.attribution

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

private class PreferenceMappingFlow(private val downstream: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = downstream.emit(value[PreferencesKeys.channelKey])
}
