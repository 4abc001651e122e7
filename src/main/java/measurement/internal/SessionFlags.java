/*
 * Exposes session flags through static getters that read the shared INSTANCE, whose default
 * supplier is built from a FreerideEngagementFlag. Flag A is the snapshot's isEnabled() and flag B
 * its engagement-fix value.
 */
package measurement.internal;

import com.google.android.gms.internal.measurement.g2_2;

/**
 * Static access to the values of the session feature flags.
 */
public final class SessionFlags implements ValueProvider {

  /**
   * Public and non-final, so replacing it redirects both static getters.
   */
  public static SessionFlags INSTANCE = new SessionFlags();

  public final ValueProvider<SessionFlagSnapshot> supplier;

  public SessionFlags(ValueProvider<SessionFlagSnapshot> supplier) {
    this.supplier = g2_2.b(supplier);
  }

  public SessionFlags() {
    this(g2_2.a(new FreerideEngagementFlag()));
  }

  public static boolean isSessionFlagA() {
    return ((SessionFlagSnapshot) INSTANCE.get()).isEnabled();
  }

  public static boolean isSessionFlagB() {
    return ((SessionFlagSnapshot) INSTANCE.get()).isFreerideEngagementFix();
  }

  @Override
  public Object get() {
    return supplier.get();
  }
}
