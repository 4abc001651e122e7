/*
 * Defers building a log message: invoke returns the wrapped file's absolute path, computed only
 * when the lambda is called.
 */
package app.proxy;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class AbsolutePathLog extends Lambda implements Function0 {
   public final File file;

   @Override
   public Object invoke() {
      return this.file.getAbsolutePath();
   }

   public AbsolutePathLog(File file) {
      super(0);
      this.file = file;
   }
}
