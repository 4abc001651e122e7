/*
 * Supplies, through a shared INSTANCE, a fixed log message marking the end of sending the tag.
 */
package app.proxy;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SendTagEndLog extends Lambda implements Function0 {
   public static final SendTagEndLog INSTANCE = new SendTagEndLog();

   public SendTagEndLog() {
      super(0);
   }

   @Override
   public Object invoke() {
      return "end send tag to tun2socks server";
   }
}
