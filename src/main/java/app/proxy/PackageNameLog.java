/*
 * Builds a message pairing a uid with the package name held in a shared Ref, read when invoke
 * runs.
 */
package app.proxy;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class PackageNameLog extends Lambda implements Function0 {
   public final ObjectRef<String> packageName;
   public final int uid;

   @Override
   public Object invoke() {
      // String.valueOf turns a null element into the text null, giving for example uid=1000
      // packageName=null.
      return "isPackageName uid=" + this.uid + " packageName=" + String.valueOf(this.packageName.element);
   }

   public PackageNameLog(int uid, ObjectRef<String> packageName) {
      super(0);
      this.uid = uid;
      this.packageName = packageName;
   }
}
