/*
 * Holds the paused state of a ChannelResolver.resolveChannel call: the Object fields L$0 to L$4,
 * label and the last result. invokeSuspend saves the incoming result, sets the top bit of label so
 * its value turns negative, and calls resolveChannel again with null arguments and itself as the
 * continuation, returning that call's value as is.
 */
package app.attribution;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Continuation for [ChannelRepository.initChannel]
 */
@DebugMetadata(c = "com.miderex.attribution.ChannelRepository", f = "ChannelRepository.kt", l = {63, 79, 149}, m = "initChannel")
public final class InitChannelContinuation extends ContinuationImpl {
  public Object L$0;

  public Object L$1;

  public Object L$2;

  public Object L$3;

  public Object L$4;

  public int label;

  public Object result;

  public final ChannelResolver repository;

  public InitChannelContinuation(ChannelResolver repository, Continuation completion) {
    super(completion);
    this.repository = repository;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    this.label |= Integer.MIN_VALUE;
    return repository.resolveChannel(null, null, this);
  }
}
