/*
 * A string flow that collects its upstream through a PreferenceKeyReadFlow wrapped around each
 * caller's collector. When the upstream collect suspends, COROUTINE_SUSPENDED goes straight back
 * to the caller; otherwise collect returns Unit.
 */
package app.attribution;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class InstallChannelStreamFlow implements Flow<String> {
  public final Flow upstream;

  public InstallChannelStreamFlow(Flow upstream) {
    this.upstream = upstream;
  }

  @Override
  public Object collect(FlowCollector collector, Continuation completion) {
    Object result = this.upstream.collect(new PreferenceKeyReadFlow(collector), completion);
    if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
      return result;
    }
    return Unit.INSTANCE;
  }
}
