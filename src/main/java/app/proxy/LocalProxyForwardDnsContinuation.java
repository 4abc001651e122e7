/*
 * Holds the suspended state of LocalProxyQosServer.forwardDnsQuery. The pending fields keep its
 * socket, query, target and response across suspensions, and invokeSuspend resumes it by calling
 * the static method again with null arguments and this object.
 */
package app.proxy;

import fc.Continuation;
import hc.ContinuationImpl;
import hc.DebugMetadata;

@DebugMetadata(
   c = "com.miderex.core.proxy.LocalProxyQosServer",
   f = "LocalProxyQosServer.kt",
   l = {425, 426, 432, 444, 449},
   m = "forwardDnsQuery"
)
public final class LocalProxyForwardDnsContinuation extends ContinuationImpl {
   public Object result;
   public int label;
   public Object pendingSocket;
   public Object pendingQuery;
   public Object pendingTarget;
   public Object pendingResponse;
   public final LocalProxyQosServer owner;

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // OR-ing Integer.MIN_VALUE sets only the sign bit, leaving the lower bits of label
      // unchanged.
      this.label |= Integer.MIN_VALUE;
      return LocalProxyQosServer.forwardDnsQuery(this.owner, null, null, null, this);
   }

   public LocalProxyForwardDnsContinuation(LocalProxyQosServer owner, Continuation<? super LocalProxyForwardDnsContinuation> completion) {
      super((Continuation) completion);
      this.owner = owner;
   }
}
