/*
 * Turns a collector of strings into one of stored preferences by reading the uuid key from each
 * preferences snapshot.
 */
package app.attribution

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class InstallKeyCollector(private val downstream: FlowCollector<String?>) : FlowCollector<Preferences> {
    // Emits the stored uuid, or null when none is stored.
    override suspend fun emit(value: Preferences) = downstream.emit(value[PreferencesKeys.uuidKey])
}
