/*
 * Exposes analytics flag values through static getters that all read one shared INSTANCE. Each
 * getter calls get(), which forwards to the supplier, then casts the result to
 * AnalyticsFlagSnapshot and reads one value.
 */
package measurement.internal;

import com.google.android.gms.internal.measurement.g2_2;

/**
 * Static access to the values of the analytics feature flags.
 */
public final class AnalyticsFlags implements ValueProvider {

  /**
   * Public and non-final, so replacing it changes what every static getter below reads.
   */
  public static AnalyticsFlags INSTANCE = new AnalyticsFlags();

  public final ValueProvider<AnalyticsFlagSnapshot> supplier;

  public AnalyticsFlags(ValueProvider<AnalyticsFlagSnapshot> supplier) {
    this.supplier = g2_2.b(supplier);
  }

  public AnalyticsFlags() {
    this(g2_2.a(new AnalyticsFlagLoader()));
  }

  /**
   * Flag A maps to the snapshot's isEnabled() rather than a dedicated getter.
   */
  public static boolean isAnalyticsFlagA() {
    return ((AnalyticsFlagSnapshot) INSTANCE.get()).isEnabled();
  }

  public static boolean isAnalyticsFlagB() {
    return ((AnalyticsFlagSnapshot) INSTANCE.get()).isFlagB();
  }

  public static boolean isAnalyticsFlagC() {
    return ((AnalyticsFlagSnapshot) INSTANCE.get()).isFlagC();
  }

  public static boolean isAnalyticsFlagD() {
    return ((AnalyticsFlagSnapshot) INSTANCE.get()).isFlagD();
  }

  public static long getAnalyticsFlagE() {
    return ((AnalyticsFlagSnapshot) INSTANCE.get()).getFlagE();
  }

  @Override
  public Object get() {
    return supplier.get();
  }
}
