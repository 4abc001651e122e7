/*
 * Holds the paused state of a KochavaAttributionSource.awaitKochavaAttribution call: label and the
 * last result. invokeSuspend keeps the result, sets the top bit of label so its value turns
 * negative, and calls awaitKochavaAttribution again with three nulls and itself as the
 * continuation, returning what that call returns.
 */
package app.attribution;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Continuation for [KochavaRepository.safeStartKochavaTracker]
 */
@DebugMetadata(c = "com.miderex.attribution.KochavaRepository", f = "KochavaRepository.kt", l = 38, m = "safeStartKochavaTracker")
public final class KochavaStartContinuation extends ContinuationImpl {
  public int label;

  public Object result;

  public final KochavaAttributionSource repository;

  public KochavaStartContinuation(KochavaAttributionSource repository, Continuation completion) {
    super(completion);
    this.repository = repository;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    this.label |= Integer.MIN_VALUE;
    return repository.awaitKochavaAttribution(null, null, null, this);
  }
}
