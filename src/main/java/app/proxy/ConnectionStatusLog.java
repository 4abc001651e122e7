/*
 * Builds one connection-trace line on demand. invoke reads the shared Ref holders and
 * AclDispatcher.cantUseAcl at the moment it is called, so it reports their values then rather than
 * at construction.
 */
package app.proxy;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class ConnectionStatusLog extends Lambda implements Function0 {
   public final long startTime;
   public final ObjectRef<String> localHost;
   public final IntRef localPort;
   public final ObjectRef<String> remoteHost;
   public final IntRef remotePort;
   public final BooleanRef isTcp;
   public final BooleanRef isOurIp;

   @Override
   public Object invoke() {
      // Elapsed time is now minus startTime in milliseconds. For example, startTime 1000 and now
      // 1250 give consumed = 250, and isTcp false with isOurIp true prints udp isn't changed to
      // udp is our ip.
      return "cantUseAcl = " + AclDispatcher.cantUseAcl + " consumed = " + (System.currentTimeMillis() - this.startTime) + " local(" + this.localHost.element + ':' + this.localPort.element + ") -> remote(" + this.remoteHost.element + ':' + this.remotePort.element + ") " + (this.isTcp.element ? "tcp" : "udp") + ' ' + (this.isOurIp.element ? "is" : "isn't") + " our ip";
   }

   public ConnectionStatusLog(long startTime, ObjectRef<String> localHost, IntRef localPort, ObjectRef<String> remoteHost, IntRef remotePort, BooleanRef isTcp, BooleanRef isOurIp) {
      super(0);
      this.startTime = startTime;
      this.localHost = localHost;
      this.localPort = localPort;
      this.remoteHost = remoteHost;
      this.remotePort = remotePort;
      this.isTcp = isTcp;
      this.isOurIp = isOurIp;
   }
}
