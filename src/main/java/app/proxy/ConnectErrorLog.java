/*
 * Supplies, through a shared INSTANCE, a fixed no-argument log message reporting a connect error
 * when invoked.
 */
package app.proxy;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnectErrorLog extends Lambda implements Function0 {
   public static final ConnectErrorLog INSTANCE = new ConnectErrorLog();

   public ConnectErrorLog() {
      super(0);
   }

   @Override
   public Object invoke() {
      return "connect error";
   }
}
