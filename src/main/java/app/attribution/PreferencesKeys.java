package app.attribution;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.Flow;

/**
 * Preference keys and flows for the stored install attribution data.
 */
public final class PreferencesKeys implements CoroutineScope {
  public static final PreferencesKeys INSTANCE;

  public static final Lazy dataStoreHolder;

  public static final Flow<Preferences> preferencesFlow;

  public static final Preferences.Key<String> uuidKey;

  public static final Preferences.Key<String> channelKey;

  public static final Preferences.Key<String> subChannelKey;

  public static final Preferences.Key<String> installReferrerKey;

  public static final Flow<String> channelFlow;

  @Override
  public CoroutineContext getCoroutineContext() {
    // Work in this scope runs on the single-thread attribution dispatcher, so DataStore accesses
    // from here are serialized.
    return AttributionContext.dispatcher.plus(kotlinx.coroutines.NonCancellable.INSTANCE);
  }

  static {
    INSTANCE = new PreferencesKeys();
    // INSTANCE has to exist first, but the DataStore is still created only when getValue is first
    // called.
    dataStoreHolder = LazyKt.lazy(PreferencesDataStoreProvider.INSTANCE);
    // Calling getValue here forces the DataStore to be created during class initialization, so
    // AttributionContext.context must already be set or loading this class throws.
    preferencesFlow = zc.d_2.b(((DataStore) dataStoreHolder.getValue()).getData(), new PreferencesErrorHandler(null));
    uuidKey = androidx.datastore.preferences.core.PreferencesKeys.stringKey("uuid");
    channelKey = androidx.datastore.preferences.core.PreferencesKeys.stringKey("channel");
    subChannelKey = androidx.datastore.preferences.core.PreferencesKeys.stringKey("subchannel");
    installReferrerKey = androidx.datastore.preferences.core.PreferencesKeys.stringKey("installReferrer");
    // channelFlow shares the error-handled preferences stream.
    channelFlow = new ChannelFlow(preferencesFlow);
  }
}
