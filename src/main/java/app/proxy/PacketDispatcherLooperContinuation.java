/*
 * Holds the suspended state of MyPacketDispatcher.looper. Its fields keep the packet being parsed,
 * its IP, TCP and UDP headers, the addresses, session, channel, tun streams and read buffer
 * between suspensions.
 */
package app.proxy;

import fc.Continuation;
import hc.ContinuationImpl;
import hc.DebugMetadata;

@DebugMetadata(
   c = "com.miderex.core.proxy.MyPacketDispatcher",
   f = "MyPacketDispatcher.kt",
   l = {82, 127},
   m = "looper"
)
public final class PacketDispatcherLooperContinuation extends ContinuationImpl {
   public Object result;
   public int label;
   public Object ipHeader;
   public Object destinationAddress;
   public Object tcpHeader;
   public Object udpHeader;
   public Object sourceAddress;
   public Object packet;
   public Object session;
   public Object channel;
   public Object tunInput;
   public Object tunOutput;
   public Object readBuffer;
   public final MyPacketDispatcher owner;

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // OR-ing Integer.MIN_VALUE sets the sign bit of label without touching its lower bits, then
      // looper is re-entered with this object as its only state.
      this.label |= Integer.MIN_VALUE;
      return MyPacketDispatcher.looper(this.owner, this);
   }

   public PacketDispatcherLooperContinuation(MyPacketDispatcher owner, Continuation<? super PacketDispatcherLooperContinuation> completion) {
      super((Continuation) completion);
      this.owner = owner;
   }
}
