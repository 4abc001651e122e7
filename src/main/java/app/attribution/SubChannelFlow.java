/*
 * A string flow that collects its upstream through an ExtraKeyCollector wrapped around the
 * caller's collector, so each value passes through that collector first. A suspended collect is
 * passed back unchanged; otherwise Unit is returned.
 */
package app.attribution;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class SubChannelFlow implements Flow<String> {
  public final Flow upstream;

  public SubChannelFlow(Flow upstream) {
    this.upstream = upstream;
  }

  @Override
  public Object collect(FlowCollector collector, Continuation completion) {
    Object result = this.upstream.collect(new ExtraKeyCollector(collector), completion);
    if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
      return result;
    }
    return Unit.INSTANCE;
  }
}
