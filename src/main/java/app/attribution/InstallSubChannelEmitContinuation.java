/*
 * Holds the paused state of an emit call on an ExtraKeyCollector: label, the last result and the
 * collector to re-enter. invokeSuspend stores the result, turns label negative by setting its top
 * bit, and calls emit again with a null value and itself as the continuation.
 */
package app.attribution;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Continuation for [PreferencesKeys.getInstallSubChannel]
 */
@DebugMetadata(c = "com.miderex.attribution.PreferencesKeys$getInstallSubChannel$$inlined$map$1$2", f = "PreferencesKeys.kt", l = 135, m = "emit")
public final class InstallSubChannelEmitContinuation extends ContinuationImpl {
  public int label;

  public Object result;

  public final ExtraKeyCollector upstream;

  public InstallSubChannelEmitContinuation(ExtraKeyCollector upstream, Continuation completion) {
    super(completion);
    this.upstream = upstream;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    this.label |= Integer.MIN_VALUE;
    return upstream.emit(null, this);
  }
}
