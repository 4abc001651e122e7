/*
 * Holds the suspended state of Tun2SocksServer.sendFd, keeping the output stream, file descriptor,
 * socket and retry count between suspensions.
 */
package app.proxy;

import fc.Continuation;
import hc.ContinuationImpl;
import hc.DebugMetadata;

@DebugMetadata(
   c = "com.miderex.core.proxy.Tun2SocksServer",
   f = "Tun2SocksServer.kt",
   l = {91},
   m = "sendFd"
)
public final class Tun2SocksSendFdContinuation extends ContinuationImpl {
   public Object result;
   public int label;
   public Object outputStream;
   public Object fileDescriptor;
   // The retry count is kept as a primitive int, unlike the other saved values, which are held as
   // Object.
   public int retryCount;
   public Object socket;
   public final Tun2SocksServer owner;

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      // Re-enters sendFd with a null argument and this object after storing the result and setting
      // label's sign bit.
      return Tun2SocksServer.sendFd(this.owner, null, this);
   }

   public Tun2SocksSendFdContinuation(Tun2SocksServer owner, Continuation<? super Tun2SocksSendFdContinuation> completion) {
      super((Continuation) completion);
      this.owner = owner;
   }
}
