package app.attribution;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import com.miderex.attribution.ChannelListener;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import kotlin.jvm.internal.Intrinsics;
import unnamed.AttributionConfig;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

/**
 * Provides global configuration details to access throughout SDK environment.
 */
@SuppressLint({"StaticFieldLeak"})
public final class AttributionContext {
  // Defaults to true until changed.
  public static boolean enabled = true;

  public static Context context;

  public static ChannelListener listener;

  public static AttributionConfig config;

  public static final AttributionContext INSTANCE;

  public static final ExecutorCoroutineDispatcher dispatcher;

  public static final Bundle defaultBundle;

  // Throws if context is read before it is assigned. It has to be set before anything that builds
  // the DataStore.
  public final Context getContext() {
    Context value = context;
    if (value == null) {
      Intrinsics.throwUninitializedPropertyAccessException("context");
    }

    return value;
  }

  // Throws the same way when config has not been assigned.
  public final AttributionConfig getConfig() {
    AttributionConfig value = config;
    if (value == null) {
      Intrinsics.throwUninitializedPropertyAccessException("config");
    }

    return value;
  }

  static {
    INSTANCE = new AttributionContext();
    // One thread serializes all attribution coroutines that use this dispatcher.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Intrinsics.checkNotNullExpressionValue(executor, "Executors.newSingleThreadExecutor()");
    dispatcher = ExecutorsKt.from(executor);
    Bundle bundle = new Bundle();
    // This is the fallback bundle with type 0 and channel "gp". Because it is a shared mutable
    // Bundle, callers should not modify it.
    bundle.putInt("type", 0);
    bundle.putString("channel", "gp");
    defaultBundle = bundle;
  }
}
