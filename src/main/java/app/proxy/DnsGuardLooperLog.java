package app.proxy;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Fixed log text for the dnsguard looper returning.
 */
public final class DnsGuardLooperLog extends Lambda implements Function0 {
   public static final DnsGuardLooperLog INSTANCE = new DnsGuardLooperLog();

   public DnsGuardLooperLog() {
      super(0);
   }

   // The guard passes its own message; like the other log lambdas it is not printed.
   public DnsGuardLooperLog(Function0<?> message) {
      super(0);
   }

   @Override
   public Object invoke() {
      return " dnsguard looper return";
   }
}
