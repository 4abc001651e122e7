/*
 * Supplies, through a shared INSTANCE, a fixed log message reporting that sending a file
 * descriptor failed.
 */
package app.proxy;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SendFdFailLog extends Lambda implements Function0 {
   public static final SendFdFailLog INSTANCE = new SendFdFailLog();

   public SendFdFailLog() {
      super(0);
   }

   @Override
   public Object invoke() {
      return "sending fd fail";
   }
}
