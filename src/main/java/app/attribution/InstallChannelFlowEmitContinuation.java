/*
 * Holds the paused state of an emit call on a PreferenceKeyReadFlow: label, the last result and
 * the collector to resume. invokeSuspend records the result, sets the top bit of label so it reads
 * negative, and calls emit again with a null value and itself as the continuation.
 */
package app.attribution;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Continuation for [PreferencesKeys.getInstallChannelFlow]
 */
@DebugMetadata(c = "com.miderex.attribution.PreferencesKeys$getInstallChannelFlow$$inlined$map$1$2", f = "PreferencesKeys.kt", l = 135, m = "emit")
public final class InstallChannelFlowEmitContinuation extends ContinuationImpl {
  public int label;

  public Object result;

  public final PreferenceKeyReadFlow upstream;

  public InstallChannelFlowEmitContinuation(PreferenceKeyReadFlow upstream, Continuation completion) {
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
