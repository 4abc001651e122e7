/*
 * Declares the single check for whether a feature is enabled.
 */
package measurement.internal;

public interface EnabledSource {

  boolean isEnabled();
}
