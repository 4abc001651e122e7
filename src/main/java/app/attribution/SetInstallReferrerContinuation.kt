/*
 * Writes the given referrer string to the data store, overwriting any earlier stored value.
 */
package app.attribution

import androidx.datastore.preferences.core.edit

suspend fun setInstallReferrer(installReferrer: String) {
    PreferencesKeys.dataStoreHolder.value.edit { it[PreferencesKeys.installReferrerKey] = installReferrer }
}
