/*
 * Supplies, through a shared INSTANCE, a fixed log message marking the start of sending the tag.
 */
package app.proxy;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SendTagStartLog extends Lambda implements Function0 {
   public static final SendTagStartLog INSTANCE = new SendTagStartLog();

   public SendTagStartLog() {
      super(0);
   }

   @Override
   public Object invoke() {
      return "start send tag to tun2socks server";
   }
}
