/*
 * Supplies, through a shared INSTANCE, a fixed no-argument log message for the DNS guard's
 * starting return.
 */
package app.proxy;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DnsGuardStartLog extends Lambda implements Function0 {
   public static final DnsGuardStartLog INSTANCE = new DnsGuardStartLog();

   public DnsGuardStartLog() {
      super(0);
   }

   @Override
   public Object invoke() {
      return " dnsguard starting return";
   }
}
