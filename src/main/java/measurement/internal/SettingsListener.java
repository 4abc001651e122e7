/*
 * Callback run by ContentSettingsCache after its cached settings are dropped.
 */
package measurement.internal;

public interface SettingsListener {

  void onSettingsChanged();
}
