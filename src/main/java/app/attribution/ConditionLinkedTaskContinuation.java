/*
 * Holds the paused state of a ChannelResolver.awaitFirstResult call: the long fields J$0 and J$1,
 * the Object fields L$0 and L$1, label and the last result. invokeSuspend stores the incoming
 * result, turns label negative by setting its top bit, and re-enters awaitFirstResult with 0L,
 * null and itself as the continuation.
 */
package app.attribution;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Continuation for [ChannelRepository.conditionLinkedTask]
 */
@DebugMetadata(c = "com.miderex.attribution.ChannelRepository", f = "ChannelRepository.kt", l = {46, 46, 48}, m = "conditionLinkedTask")
public final class ConditionLinkedTaskContinuation extends ContinuationImpl {
  public long J$0;

  public long J$1;

  public Object L$0;

  public Object L$1;

  public int label;

  public Object result;

  public final ChannelResolver repository;

  public ConditionLinkedTaskContinuation(ChannelResolver repository, Continuation completion) {
    super(completion);
    this.repository = repository;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    this.label |= Integer.MIN_VALUE;
    return repository.awaitFirstResult(0L, null, this);
  }
}
