/*
 * Supplies two screen-reporting settings from flags created once in the static block, each with
 * true passed to the factory; isEnabled is fixed at true.
 */
package measurement.internal;

import com.google.android.gms.internal.measurement.x1_2;
import com.google.android.gms.internal.measurement.y1_2;

public final class ScreenReportingFlags implements ScreenReportingSource {

  public static final x1_2<Boolean> manualScreenViewLogging;
  public static final x1_2<Boolean> disablingAutomaticReporting;

  static {
    // Both flags come from one factory bound to the same package config URI.
    y1_2 factory = new y1_2(ConfigUri.forPackage("com.google.android.gms.measurement"));
    manualScreenViewLogging = factory.d("measurement.sdk.screen.manual_screen_view_logging", true);
    disablingAutomaticReporting = factory.d("measurement.sdk.screen.disabling_automatic_reporting", true);
  }

  @Override
  public boolean isManualScreenViewLogging() {
    return manualScreenViewLogging.o();
  }

  @Override
  public boolean isDisablingAutomaticReporting() {
    return disablingAutomaticReporting.o();
  }

  @Override
  public boolean isEnabled() {
    return true;
  }
}
