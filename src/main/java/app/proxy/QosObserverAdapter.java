/*
 * Adapts QosGuard.try2UpdateQosObservers to a five-argument function. invoke unboxes latency,
 * jitter, loss and the good flag, passes them to the given four-argument observer when the guard's
 * running flag is set, and returns Unit.
 */
package app.proxy;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.functions.Function5;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class QosObserverAdapter extends FunctionReferenceImpl implements Function5 {
   @Override
   public Object invoke(Object observerArg, Object latencyArg, Object jitterArg, Object lossArg, Object goodArg) {
      Function4 observer = (Function4)observerArg;
      // Number.floatValue accepts any boxed number; for example, a Double 12.5 becomes 12.5f.
      float latency = ((Number)latencyArg).floatValue();
      float jitter = ((Number)jitterArg).floatValue();
      float loss = ((Number)lossArg).floatValue();
      boolean isGood = ((Boolean)goodArg).booleanValue();
      // observers are only notified while the guard is running
      if (((QosGuard)this.receiver).running.get()) {
         observer.invoke(latency, jitter, loss, isGood);
      }

      return Unit.INSTANCE;
   }

   public QosObserverAdapter(QosGuard guard) {
      super(5, guard, QosGuard.class, "try2UpdateQosObservers", "try2UpdateQosObservers(Lkotlin/jvm/functions/Function4;FFFZ)V", 0);
   }
}
