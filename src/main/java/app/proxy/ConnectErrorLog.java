package app.proxy;

import nc.Function0;
import oc.Lambda;

/**
 * Fixed log text for a connect error.
 */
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
