/*
 * Reads device facts: screen size and density from the context held by AppContext.instance, the
 * network operator code, and the locale's country and language. The operator lookup is cached in a
 * static field after the first call. The instance methods need AppContext to hold a context
 * already, while the static locale methods do not.
 */
package device;

import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

public final class DeviceInfo {
    /**
     * Shared by all instances; null until the first getNetworkOperator call, then set once.
     */
    public static String cachedOperator;

    public static final DeviceInfo instance = new DeviceInfo();

    public DeviceInfo() {
    }

    public final String getScreenSize() {
        Context c = AppContext.instance.getContext();
        Integer density = null;
        Resources res = c.getResources();
        Integer width = null;
        if (res != null) {
            DisplayMetrics metrics = res.getDisplayMetrics();
            if (metrics != null) {
                width = metrics.widthPixels;
            }
        }

        res = c.getResources();
        Integer height = null;
        if (res != null) {
            DisplayMetrics metrics = res.getDisplayMetrics();
            if (metrics != null) {
                height = metrics.heightPixels;
            }
        }

        res = c.getResources();
        if (res != null) {
            DisplayMetrics metrics = res.getDisplayMetrics();
            if (metrics != null) {
                density = metrics.densityDpi;
            }
        }

        // A width, height or density stays null when resources or metrics are missing and then
        // prints as "null"; 1080, 2340 and 440 give "1080-2340-440".
        return width + "-" + height + "-" + density;
    }

    public final String getNetworkOperator() {
        TelephonyManager telephonyManager;
        if (cachedOperator == null) {
            Object service = AppContext.instance.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // The service is cast only when it really is a TelephonyManager, otherwise null is
            // used.
            telephonyManager = (TelephonyManager) (!(service instanceof TelephonyManager) ? null : service);
            cachedOperator = telephonyManager != null ? telephonyManager.getNetworkOperator() : null;
        }

        String operator = cachedOperator;
        // When the lookup yields null, the fallback is cached so later calls skip the system
        // service.
        if (operator == null) {
            cachedOperator = "100000";
        }

        operator = cachedOperator;
        return operator != null ? operator : "100000";
    }

    /** The device locale's country name, in English. */
    public static String getCountryManual() {
        return Locale.getDefault().getDisplayCountry(Locale.ENGLISH);
    }

    /** The device locale's two-letter country code. */
    public static String getCountryShortManual() {
        return Locale.getDefault().getCountry();
    }

    /** The device locale's language as Android names it: "in" for Indonesian, which JDK 17 names "id". */
    public static String getLanguage() {
        String language = Locale.getDefault().getLanguage();
        return language.equals("id") ? "in" : language;
    }
}
