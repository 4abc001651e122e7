/*
 * Keeps one cache per URI that loads key/value rows from a content provider into a map on first
 * use and drops that map when the content changes. getInstance creates, registers and stores each
 * cache, and getSettings fills the map lazily. The registered observer calls invalidateSettings,
 * which clears the map and then notifies listeners. clearObservers unregisters every cache and
 * empties the registry.
 */
package measurement.internal;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.StrictMode;

import collection.CompactMap;

import com.google.android.gms.internal.measurement.d2_2;
import com.google.android.gms.internal.measurement.x1_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches the key/value settings read from a content URI and drops the cache when the content
 * changes.
 */
public final class ContentSettingsCache implements SettingsSource {

  /**
   * Registry of caches by URI, guarded by the class monitor, which getInstance and the static
   * synchronized clearObservers both take.
   */
  public static final Map<Uri, ContentSettingsCache> observers = new CompactMap<>();

  public static final String[] columns = {"key", "value"};

  public final ContentResolver resolver;

  public final Uri uri;
  public final ContentObserver contentObserver = new SettingsObserver(this, null);

  public final Object lock = new Object();
  /**
   * Null means not loaded yet or invalidated; volatile so the unlocked first read in getSettings
   * sees a map published under lock.
   */
  public volatile Map<String, String> cachedSettings;

  public final List<SettingsListener> listeners = new ArrayList<>();

  public ContentSettingsCache(ContentResolver resolver, Uri uri) {
    d2_2.b(resolver);
    d2_2.b(uri);
    this.resolver = resolver;
    this.uri = uri;
    resolver.registerContentObserver(uri, false, contentObserver);
  }

  public static ContentSettingsCache getInstance(ContentResolver resolver, Uri uri) {
    ContentSettingsCache observer;
    synchronized (ContentSettingsCache.class) {
      observer = observers.get(uri);
      // On a miss a new cache is built. If that throws SecurityException, null is returned,
      // nothing is stored, and the next call tries again.
      if (observer == null) {
        try {
          observer = new ContentSettingsCache(resolver, uri);
        } catch (SecurityException e) {
          // The app doesn't have permission to read changes to this URI.
          return observer;
        }
        try {
          observers.put(uri, observer);
        } catch (SecurityException e) { /* Ignore */ }
      }
    }
    return observer;
  }

  /**
   * Unregisters all content observers and clears any caches.
   */
  public static synchronized void clearObservers() {
    for (ContentSettingsCache observer : observers.values()) {
      observer.resolver.unregisterContentObserver(observer.contentObserver);
    }
    observers.clear();
  }

  public Map<String, String> getSettings() {
    Map<String, String> settings = cachedSettings;
    // The second read under lock keeps two threads from both querying the provider.
    if (settings == null) {
      synchronized (lock) {
        settings = cachedSettings;
        if (settings == null) {
          settings = fetchSettings();
          cachedSettings = settings;
        }
      }
    }
    // A null from fetchSettings leaves cachedSettings null, so the next call queries again;
    // callers get an empty map meanwhile.
    return settings != null ? settings : Collections.emptyMap();
  }

  public void invalidateSettings() {
    synchronized (lock) {
      cachedSettings = null;
      x1_2.g();
    }

    // Listeners run under this instance's monitor after the map is cleared, so a listener that
    // reads settings triggers a fresh query.
    synchronized (this) {
      for (SettingsListener listener : listeners) {
        listener.onSettingsChanged();
      }
    }
  }

  @Override
  public Object getValue(String key) {
    Map<String, String> settings = getSettings();
    return settings.get(key);
  }

  public Map<String, String> fetchSettings() {
    // Permits disk reads on the calling thread for the query; the finally block restores the
    // previous policy even if the query throws.
    StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
    try {
      return (Map<String, String>) SafeRunner.run(
          () -> {
            Cursor cursor = resolver.query(uri, columns, null, null, null);
            if (cursor == null) {
              return Collections.emptyMap();
            }

            try {
              int count = cursor.getCount();
              if (count == 0) {
                return Collections.emptyMap();
              }

              // With capacity equal to count and load factor 1.0, a result of, for example, 300
              // rows fits the HashMap without resizing.
              Map<String, String> result;
              if (count <= 256) {
                // Small result sets use the compact map.
                result = new CompactMap<>(count);
              } else {
                // Larger result sets use a HashMap.
                result = new HashMap<>(count, 1.0f);
              }
              while (cursor.moveToNext()) {
                // Column 0 is the key and column 1 the value, per the columns projection; a
                // repeated key keeps the last row's value.
                result.put(cursor.getString(0), cursor.getString(1));
              }
              return result;
            } finally {
              cursor.close();
            }
          });
    } catch (SecurityException | SQLiteException | IllegalStateException e) {
      // Null rather than an empty map, so a failed query is not cached.
      return null;
    } finally {
      StrictMode.setThreadPolicy(oldPolicy);
    }
  }
}
