/*
 * Holds the suspended state of QosGuard.forward, keeping its buffer, packet, socket and target
 * between suspensions.
 */
package app.proxy;

import fc.Continuation;
import hc.ContinuationImpl;
import hc.DebugMetadata;

@DebugMetadata(
   c = "com.miderex.core.proxy.QosGuard",
   f = "QosGuard.kt",
   l = {110, 111, 116, 126, 130},
   m = "forward"
)
public final class QosGuardForwardContinuation extends ContinuationImpl {
   public Object result;
   public int label;
   public Object pendingBuffer;
   public Object pendingPacket;
   public Object pendingSocket;
   public Object pendingTarget;
   public final QosGuard owner;

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      // Resumes forward by storing the result, setting label's sign bit, and calling the static
      // method with null arguments, so the saved fields carry its state.
      return QosGuard.forward(this.owner, null, null, null, this);
   }

   public QosGuardForwardContinuation(QosGuard owner, Continuation<? super QosGuardForwardContinuation> completion) {
      super((Continuation) completion);
      this.owner = owner;
   }
}
