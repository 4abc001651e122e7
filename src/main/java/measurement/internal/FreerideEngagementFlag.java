/*
 * Supplies the snapshot behind SessionFlags. The engagement-fix value is read from a flag built
 * once at class load, while isEnabled is fixed at true.
 */
package measurement.internal;

import com.google.android.gms.internal.measurement.x1_2;
import com.google.android.gms.internal.measurement.y1_2;

public final class FreerideEngagementFlag implements SessionFlagSnapshot {

  public static final x1_2<Boolean> freerideEngagementFix =
      new y1_2(ConfigUri.forPackage("com.google.android.gms.measurement"))
          .d("measurement.client.freeride_engagement_fix", true);

  @Override
  public boolean isFreerideEngagementFix() {
    return freerideEngagementFix.o();
  }

  @Override
  public boolean isEnabled() {
    return true;
  }
}
