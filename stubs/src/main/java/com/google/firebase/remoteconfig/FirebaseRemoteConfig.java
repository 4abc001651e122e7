// Stand-in for Firebase Remote Config (not served here): serves the defaults the app ships in an
// XML resource (setDefaultsAsync) and, over them, the values a run sets with setValue (tests, the
// start command). fetch and activate complete at once with success.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.xmlpull.v1.XmlPullParser;

public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private static final Map<String, String> RUN_VALUES = new ConcurrentHashMap<>();
    private final Map<String, String> defaults = new ConcurrentHashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Sets a value that wins over the defaults for this run; null removes it. */
    public static void setValue(String key, String value) {
        if (value == null) RUN_VALUES.remove(key);
        else RUN_VALUES.put(key, value);
    }

    public static void clearValues() {
        RUN_VALUES.clear();
    }

    /** Reads the defaults from an XML resource of key and value elements (entries). */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Context context = applicationContext();
        if (context == null) {
            return Tasks.forException(new IllegalStateException("no application context"));
        }
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String element = "";
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    element = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(element)) key = parser.getText();
                    else if ("value".equals(element)) value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("value".equals(parser.getName()) && key != null) {
                        defaults.put(key.trim(), value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    element = "";
                }
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> fetch() {
        return Tasks.forResult(null);
    }

    public Task<Boolean> activate() {
        // This is always true here; the SDK gives false when no newly fetched values were
        // activated.
        return Tasks.forResult(true);
    }

    /** The run's value, else the default, else "". */
    public String getString(String key) {
        String v = RUN_VALUES.get(key);
        if (v == null) v = defaults.get(key);
        return v == null ? "" : v;
    }

    public boolean getBoolean(String key) {
        String v = getString(key).trim();
        // Only true (in any case) and 1 count as true here; the SDK also takes t, yes, y and on.
        return v.equalsIgnoreCase("true") || v.equals("1");
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    // The real SDK finds the app through its own start-up hook; the stand-in asks the framework.
    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
