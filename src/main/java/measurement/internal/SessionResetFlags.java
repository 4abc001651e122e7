/*
 * Supplies the session check-on-reset setting from a flag created once in the static block with
 * true passed to the factory. isEnabled is fixed at true, and the other two factory calls in that
 * block are not read by any getter here.
 */
package measurement.internal;

import com.google.android.gms.internal.measurement.x1_2;
import com.google.android.gms.internal.measurement.y1_2;

/**
 * Supplier for session reset feature flags.
 */
public final class SessionResetFlags implements SessionResetSource {

  public static final x1_2<Boolean> checkOnResetAndEnable;

  static {
    y1_2 factory = new y1_2(ConfigUri.forPackage("com.google.android.gms.measurement"));
    checkOnResetAndEnable = factory.d("measurement.client.sessions.check_on_reset_and_enable2", true);
    factory.d("measurement.client.sessions.check_on_startup", true);
    factory.d("measurement.client.sessions.start_session_before_view_screen", true);
  }

  @Override
  public boolean isCheckOnResetEnabled() {
    return checkOnResetAndEnable.o();
  }

  @Override
  public boolean isEnabled() {
    return true;
  }
}
