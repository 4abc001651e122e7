/*
 * Exposes service flag values through static getters that read the shared, replaceable INSTANCE.
 * get() forwards to the supplier, and each getter casts the result to ServiceFlagSnapshot before
 * reading one value.
 */
package measurement.internal;

import com.google.android.gms.internal.measurement.g2_2;

/**
 * Static access to the values of the service feature flags.
 */
public final class ServiceFlags implements ValueProvider {

  public static ServiceFlags INSTANCE = new ServiceFlags();

  public final ValueProvider<ServiceFlagSnapshot> supplier;

  public ServiceFlags(ValueProvider<ServiceFlagSnapshot> supplier) {
    this.supplier = g2_2.b(supplier);
  }

  public ServiceFlags() {
    this(g2_2.a(new ServiceFlagLoader()));
  }

  /**
   * Flag A maps to the snapshot's isEnabled() rather than a dedicated getter.
   */
  public static boolean isServiceFlagA() {
    return ((ServiceFlagSnapshot) INSTANCE.get()).isEnabled();
  }

  public static boolean isServiceFlagB() {
    return ((ServiceFlagSnapshot) INSTANCE.get()).isFlagB();
  }

  public static boolean isServiceFlagC() {
    return ((ServiceFlagSnapshot) INSTANCE.get()).isFlagC();
  }

  public static boolean isServiceFlagD() {
    return ((ServiceFlagSnapshot) INSTANCE.get()).isFlagD();
  }

  @Override
  public Object get() {
    return supplier.get();
  }
}
