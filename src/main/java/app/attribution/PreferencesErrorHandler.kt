@file:JvmName("PreferencesErrorHandler")

package app.attribution

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

/** Catch block of PreferencesKeys.preferencesFlow: a DataStore that can't be read counts as empty. */
fun catchErrors(data: Flow<Preferences>): Flow<Preferences> = data.catch { emit(emptyPreferences()) }
