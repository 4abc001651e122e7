/*
 * Supplies, through a shared INSTANCE, a fixed log message saying a host was resolved by the
 * default network.
 */
package app.proxy;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DefaultNetworkResolvedLog extends Lambda implements Function0 {
   public static final DefaultNetworkResolvedLog INSTANCE = new DefaultNetworkResolvedLog();

   public DefaultNetworkResolvedLog() {
      super(0);
   }

   @Override
   public Object invoke() {
      return "Local resolved by default network";
   }
}
