/*
 * A zero-argument function that creates a preferences DataStore backed by a file resolved from
 * AttributionContext's context. getContext throws while the context is unset, so it must be
 * assigned before the file is resolved. The file name joins the two literals with no separator.
 */
package app.attribution;

import androidx.datastore.preferences.PreferenceDataStoreFile;
import androidx.datastore.preferences.core.PreferenceDataStoreFactory;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class PreferencesDataStoreProvider extends Lambda implements Function0 {
  public static final PreferencesDataStoreProvider INSTANCE = new PreferencesDataStoreProvider();

  @Override
  public Object invoke() {
    return PreferenceDataStoreFactory.INSTANCE.create(() -> PreferenceDataStoreFile.preferencesDataStoreFile(AttributionContext.INSTANCE.getContext(), "com.miderex.channel" + "data_store_preferences"));
  }

  public PreferencesDataStoreProvider() {
    super(0);
  }
}
