/*
 * Formats a remote port with an argument array joined by single spaces, each element passed
 * through FieldTransform. The limit of -1 means no element is cut and the ... marker is never
 * added.
 */
package app.proxy;

import app.format.FieldTransform;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RemotePortLog extends Lambda implements Function0 {
   public final int port;
   public final String[] args;

   @Override
   public Object invoke() {
      return "remotePort:" + this.port + " isPackageName line = " + ArraysKt.joinToString(this.args, " ", "", "", -1, "...", FieldTransform.INSTANCE);
   }

   public RemotePortLog(int port, String[] args) {
      super(0);
      this.port = port;
      this.args = args;
   }
}
