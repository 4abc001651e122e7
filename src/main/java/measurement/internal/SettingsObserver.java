package measurement.internal;

import android.database.ContentObserver;
import android.os.Handler;

public final class SettingsObserver extends ContentObserver {

  public final ContentSettingsCache owner;

  /**
   * @param owner the cache to invalidate when the content changes
   */
  public SettingsObserver(ContentSettingsCache owner, Handler handler) {
    // The handler argument is ignored and null is passed, so onChange runs on the notifying
    // thread.
    super(null);
    this.owner = owner;
  }

  /**
   * Invalidates the owner's cached settings.
   *
   * @param selfChange True if this is a self-change notification.
   */
  @Override
  public void onChange(boolean selfChange) {
    // Clears the cache and notifies listeners; the next read queries the provider again.
    owner.invalidateSettings();
  }
}
