/*
 * Holds the paused state of a PostBackRepository.fetchClickId call: label, the last result and the
 * Object fields L$0 to L$2. On resumption invokeSuspend stores the result, sets the top bit of
 * label, so a label of 1 becomes -2147483647, and calls fetchClickId again with null for its other
 * arguments and itself as the continuation.
 */
package app.attribution;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Continuation for [PostBackRepository.getClickId]
 */
@DebugMetadata(c = "com.miderex.attribution.PostBackRepository", f = "PostBackRepository.kt", l = {12, 20}, m = "getClickId")
public final class ClickIdContinuation extends ContinuationImpl {
  public Object L$0;

  public Object L$1;

  public Object L$2;

  public int label;

  public Object result;

  public final PostBackRepository repository;

  public ClickIdContinuation(PostBackRepository repository, Continuation completion) {
    super(completion);
    this.repository = repository;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    this.label |= Integer.MIN_VALUE;
    return repository.fetchClickId(null, null, null, this);
  }
}
