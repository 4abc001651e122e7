/*
 * Wraps the upstream flow so every collector receives its values through an InstallKeyCollector
 * built around it. collect hands back COROUTINE_SUSPENDED unchanged so the caller suspends too;
 * otherwise it returns Unit.
 */
package app.attribution;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class ChannelFlow implements Flow<String> {
  public final Flow upstream;

  public ChannelFlow(Flow upstream) {
    this.upstream = upstream;
  }

  @Override
  public Object collect(FlowCollector collector, Continuation completion) {
    Object result = this.upstream.collect(new InstallKeyCollector(collector), completion);
    if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
      return result;
    }
    return Unit.INSTANCE;
  }
}
