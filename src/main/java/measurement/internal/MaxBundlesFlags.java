/*
 * Supplies the maximum bundles per iteration as a long. It is read from a flag created in the
 * static initializer, which passes the name and 2L to the factory's b method.
 */
package measurement.internal;

import com.google.android.gms.internal.measurement.x1_2;
import com.google.android.gms.internal.measurement.y1_2;

public final class MaxBundlesFlags implements MaxBundlesSource {

  public static final x1_2<Long> maxBundlesPerIteration;

  static {
    y1_2 factory = new y1_2(ConfigUri.forPackage("com.google.android.gms.measurement"));
    factory.b("measurement.id.max_bundles_per_iteration", 0L);
    maxBundlesPerIteration = factory.b("measurement.max_bundles_per_iteration", 2L);
  }

  @Override
  public long getMaxBundlesPerIteration() {
    return maxBundlesPerIteration.o();
  }
}
