/*
 * Holds the suspended state of QosGuard.looper, keeping its socket, packet and buffer between
 * suspensions.
 */
package app.proxy;

import fc.Continuation;
import hc.ContinuationImpl;
import hc.DebugMetadata;

@DebugMetadata(
   c = "com.miderex.core.proxy.QosGuard",
   f = "QosGuard.kt",
   l = {337},
   m = "looper"
)
public final class QosGuardLooperContinuation extends ContinuationImpl {
   public Object result;
   public int label;
   public Object socket;
   public Object packet;
   public Object buffer;
   public final QosGuard owner;

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      // After storing the result and setting label's sign bit, which leaves its lower bits
      // unchanged, looper is re-entered with a null argument and this object.
      return QosGuard.looper(this.owner, null, this);
   }

   public QosGuardLooperContinuation(QosGuard owner, Continuation<? super QosGuardLooperContinuation> completion) {
      super((Continuation) completion);
      this.owner = owner;
   }
}
