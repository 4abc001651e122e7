package measurement.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.measurement.r0_2;
import com.google.android.gms.internal.measurement.s2_2;
import com.google.android.gms.internal.measurement.v1_2;

/**
 * Base stub for the install referrer service binder interface.
 */
public abstract class InstallReferrerServiceStub extends r0_2 implements v1_2 {
  protected InstallReferrerServiceStub() {
    super(null);
  }

  /**
   * Casts an IBinder to a {@link v1_2}; binders without a matching local interface are wrapped
   * in an {@link s2_2}.
   */
  public static v1_2 asInterface(IBinder binderInstance) {
    if (binderInstance == null) {
      return null;
    }
    // The descriptor must match the one the service publishes, or no local interface is found.
    IInterface iin =
        binderInstance.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
    if (iin instanceof v1_2) {
      return (v1_2) iin;
    }
    return new s2_2(binderInstance);
  }
}
