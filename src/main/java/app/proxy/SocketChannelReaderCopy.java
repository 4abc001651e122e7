/*
 * Wraps SocketChannel.read on the bound channel as a one-argument function that returns the byte
 * count as a boxed Integer, or -1 at end of stream.
 */
package app.proxy;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class SocketChannelReaderCopy extends FunctionReferenceImpl implements Function1 {
   @Override
   public Object invoke(Object buffer) {
      try {
         return ((SocketChannel)this.receiver).read((ByteBuffer)buffer);
      } catch (Throwable undeclared) {
         // Checked IOExceptions pass through unchanged rather than wrapped, because the generic
         // cast in sneakyThrow is erased.
         throw sneakyThrow(undeclared);
      }
   }

   public SocketChannelReaderCopy(SocketChannel channel) {
      super(1, channel, SocketChannel.class, "read", "read(Ljava/nio/ByteBuffer;)I", 0);
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
