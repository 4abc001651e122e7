/*
 * Supplies, through a shared INSTANCE, the fixed no-argument log message for a failure sending the
 * close tag.
 */
package app.proxy;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CloseTagErrorLog extends Lambda implements Function0 {
   public static final CloseTagErrorLog INSTANCE = new CloseTagErrorLog();

   public CloseTagErrorLog() {
      super(0);
   }

   @Override
   public Object invoke() {
      return "send close tag to tun2socks error";
   }
}
