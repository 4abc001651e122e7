package app.attribution

import androidx.datastore.preferences.core.edit

suspend fun saveSubChannel(subChannel: String) {
    // Stores the sub-channel under PreferencesKeys.subChannelKey, replacing any earlier value.
    PreferencesKeys.dataStoreHolder.value.edit { it[PreferencesKeys.subChannelKey] = subChannel }
}
