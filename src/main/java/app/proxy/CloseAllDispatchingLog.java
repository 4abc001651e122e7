/*
 * Supplies, through a shared INSTANCE, a fixed log message announcing that all packet dispatching
 * is being closed when invoked.
 */
package app.proxy;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CloseAllDispatchingLog extends Lambda implements Function0 {
   public static final CloseAllDispatchingLog INSTANCE = new CloseAllDispatchingLog();

   public CloseAllDispatchingLog() {
      super(0);
   }

   @Override
   public Object invoke() {
      return "it's time to close all packet dispatching";
   }
}
