/*
 * A string flow that collects its upstream through a PreferenceMappingFlow wrapped around the
 * caller's collector, so upstream values reach the caller only through that wrapper. A suspended
 * collect is passed back unchanged; otherwise it returns Unit.
 */
package app.attribution;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class InstallChannelFlow implements Flow<String> {
  public final Flow upstream;

  public InstallChannelFlow(Flow upstream) {
    this.upstream = upstream;
  }

  @Override
  public Object collect(FlowCollector collector, Continuation completion) {
    Object result = this.upstream.collect(new PreferenceMappingFlow(collector), completion);
    if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
      return result;
    }
    return Unit.INSTANCE;
  }
}
