/*
 * Reports whether a feature is enabled and whether instance ID is disabled.
 */
package measurement.internal;

public interface InstanceIdFlagSource {

  boolean isEnabled();

  boolean isInstanceIdDisabled();
}
