/*
 * Exposes the screen flag through one static getter that reads the shared INSTANCE. Its get()
 * forwards to the supplier, and the getter casts the result to ScreenFlagSnapshot and returns
 * isEnabled().
 */
package measurement.internal;

import com.google.android.gms.internal.measurement.g2_2;

/**
 * Static access to the value of the screen feature flag.
 */
public final class ScreenFlags implements ValueProvider {

  public static ScreenFlags INSTANCE = new ScreenFlags();

  public final ValueProvider<ScreenFlagSnapshot> supplier;

  public ScreenFlags(ValueProvider<ScreenFlagSnapshot> supplier) {
    this.supplier = g2_2.b(supplier);
  }

  public ScreenFlags() {
    this(g2_2.a(new ScreenFlagLoader()));
  }

  public static boolean isScreenFlag() {
    return ((ScreenFlagSnapshot) INSTANCE.get()).isEnabled();
  }

  @Override
  public Object get() {
    return supplier.get();
  }
}
