/*
 * Maps each emitted Preferences snapshot to its value under PreferencesKeys.channelKey, passing
 * null downstream when that key is unset.
 */
package app.attribution

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

private class PreferenceKeyReadFlow(private val downstream: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferencesKeys.channelKey])
    }
}
