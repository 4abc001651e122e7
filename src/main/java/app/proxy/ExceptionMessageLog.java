/*
 * Defers a log message to invoke time, returning the wrapped exception's message text when the
 * lambda is called.
 */
package app.proxy;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ExceptionMessageLog extends Lambda implements Function0 {
   public final Exception exception;

   @Override
   public Object invoke() {
      return this.exception.getMessage();
   }

   public ExceptionMessageLog(Exception exception) {
      super(0);
      this.exception = exception;
   }
}
