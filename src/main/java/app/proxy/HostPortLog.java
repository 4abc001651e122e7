/*
 * Builds a message from the owner's current proxy host and port and the milliseconds since
 * startTime, all read when invoke runs.
 */
package app.proxy;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class HostPortLog extends Lambda implements Function0 {
   public final LocalPingServer owner;
   public final long startTime;

   @Override
   public Object invoke() {
      // The elapsed long is cast to int; for example, a start of 1000000 and a current time of
      // 1000250 print 250ms.
      return "host: " + this.owner.getProxy().getHost() + ", port: " + this.owner.getProxy().getPort() + "-> " + (int)(System.currentTimeMillis() - this.startTime) + "ms";
   }

   public HostPortLog(LocalPingServer owner, long startTime) {
      super(0);
      this.owner = owner;
      this.startTime = startTime;
   }
}
