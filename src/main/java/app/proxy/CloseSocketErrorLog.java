/*
 * Supplies, through a shared INSTANCE, the fixed no-argument log message for a failure while
 * closing a socket.
 */
package app.proxy;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CloseSocketErrorLog extends Lambda implements Function0 {
   public static final CloseSocketErrorLog INSTANCE = new CloseSocketErrorLog();

   public CloseSocketErrorLog() {
      super(0);
   }

   @Override
   public Object invoke() {
      return "close socket error";
   }
}
