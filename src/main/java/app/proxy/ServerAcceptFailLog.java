/*
 * Builds, when invoked, a log message for a failed server accept that appends the wrapped
 * exception's message.
 */
package app.proxy;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ServerAcceptFailLog extends Lambda implements Function0 {
   public final Exception exception;

   @Override
   public Object invoke() {
      return "server accept fail with e=" + this.exception.getMessage();
   }

   public ServerAcceptFailLog(Exception exception) {
      super(0);
      this.exception = exception;
   }
}
