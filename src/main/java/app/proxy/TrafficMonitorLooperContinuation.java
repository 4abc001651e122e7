/*
 * Holds the suspended state of TrafficMonitor.looper, keeping the file, reader and current line
 * between suspensions.
 */
package app.proxy;

import fc.Continuation;
import hc.ContinuationImpl;
import hc.DebugMetadata;

@DebugMetadata(
   c = "com.miderex.core.proxy.TrafficMonitor",
   f = "TrafficMonitor.kt",
   l = {110},
   m = "looper"
)
public final class TrafficMonitorLooperContinuation extends ContinuationImpl {
   public Object result;
   public int label;
   public Object file;
   public Object reader;
   public Object line;
   public final TrafficMonitor owner;

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Sets label's sign bit, leaving its lower bits unchanged, then re-enters looper with this
      // object to continue after the stored result.
      this.label |= Integer.MIN_VALUE;
      return TrafficMonitor.looper(this.owner, this);
   }

   public TrafficMonitorLooperContinuation(TrafficMonitor owner, Continuation<? super TrafficMonitorLooperContinuation> completion) {
      super((Continuation) completion);
      this.owner = owner;
   }
}
