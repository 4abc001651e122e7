/*
 * Implements InstanceIdFlagSource with isEnabled fixed at true. The instance-ID setting is read
 * from one flag, built once at class load with false passed to the factory.
 */
package measurement.internal;

import com.google.android.gms.internal.measurement.x1_2;
import com.google.android.gms.internal.measurement.y1_2;

public final class InstanceIdIntegrationFlag implements InstanceIdFlagSource {

  public static final x1_2<Boolean> disableInstanceIdFlag =
      new y1_2(ConfigUri.forPackage("com.google.android.gms.measurement"))
      .d("measurement.integration.disable_firebase_instance_id", false);

  @Override
  public boolean isInstanceIdDisabled() {
    return disableInstanceIdFlag.o();
  }

  @Override
  public boolean isEnabled() {
    return true;
  }
}
