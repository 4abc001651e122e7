/*
 * A single shared holder for the SDK's application context and the objects built from it. init
 * must run before any getter that uses appContext, since those getters dereference it directly.
 * The preferences and system-service getters are synchronized; each creates its object on the
 * first call and then hands back the cached one. getInstance, get and obtain all return the same
 * instance, and every preference getter leads to getPrefs.
 */
package carrier.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * The SDK's context holder: the application context given to {@link #init}, the app's shared
 * preferences file (the same one the app writes, e.g. "enableNotification" and "uuid"), the
 * system services the SDK asks for, and the local config handed over at install.
 */
public final class DeviceStore {
    /**
     * Holding the application context rather than an activity keeps this static reference from
     * pinning a screen.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public static DeviceStore instance = new DeviceStore();

    private SharedPreferences prefs;
    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;
    private String countryConfig = "";
    private List<String> proxyList;
    private List<String> bypassList;

    public static void init(Context context) {
        // Falls back to the given context when it reports no application context.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static DeviceStore getInstance() {
        return instance;
    }

    public static DeviceStore get() {
        return instance;
    }

    public static DeviceStore obtain() {
        return instance;
    }

    public Context getContext() {
        return appContext;
    }

    public Context context() {
        return appContext;
    }

    public synchronized SharedPreferences getPrefs() {
        if (prefs == null) {
            // This is the same file name the platform's default preferences use, the package name
            // plus "_preferences"; for example, package a.b reads a.b_preferences.
            prefs = appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public SharedPreferences prefs() {
        return getPrefs();
    }

    public SharedPreferences preferences() {
        return getPrefs();
    }

    public SharedPreferences getPreferences() {
        return getPrefs();
    }

    public synchronized ConnectivityManager getConnectivityManager() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    public synchronized TelephonyManager getTelephonyManager() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    /** The encrypted fallback server list; empty until the SDK is given one. */
    public String getCountryConfig() {
        return countryConfig;
    }

    public void setCountryConfig(String countryConfig) {
        // Null is stored as an empty string, so the getter never returns null.
        this.countryConfig = countryConfig == null ? "" : countryConfig;
    }

    public List<String> getProxyList() {
        return proxyList;
    }

    public void setProxyList(List<String> proxyList) {
        // Stores the caller's list itself, so later changes to that list show through; the field
        // is null until first set.
        this.proxyList = proxyList;
    }

    public List<String> getBypassList() {
        return bypassList;
    }

    public void setBypassList(List<String> bypassList) {
        this.bypassList = bypassList;
    }
}
