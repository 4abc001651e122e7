/*
 * Supplies, through a shared INSTANCE, the fixed log message safe action when invoked.
 */
package app.proxy;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SafeActionLog extends Lambda implements Function0 {
   public static final SafeActionLog INSTANCE = new SafeActionLog();

   public SafeActionLog() {
      super(0);
   }

   @Override
   public Object invoke() {
      return "safe action";
   }
}
