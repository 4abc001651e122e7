// Stand-in helper shared by the Google Mobile Ads and Pangle stand-ins (not served here): posts
// load results to the main looper, builds the plain placeholder view an ad shows, and starts the
// full-screen placeholder screen for interstitial and rewarded ads.
package stubs.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Placeholder {

    /** Error code every load reports instead of filling; -1 (the default) means ads fill. */
    public static volatile int failCode = -1;

    /** How long a full-screen ad plays before it counts as shown to its end. */
    public static volatile long playMillis = 5000;

    /** A full-screen showing: the placeholder screen reports to it. */
    public interface Showing {
        void opened();
        /** The ad has played to its end (a rewarded ad earns its reward here). */
        void ended();
        void closed();
    }

    static final String EXTRA_SHOWING = "stubs.ads.showing";
    private static final Map<Integer, Showing> SHOWINGS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT = new AtomicInteger();

    private Placeholder() {
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static boolean fills() {
        return failCode < 0;
    }

    /** A solid-colour view with a word on it. */
    public static TextView view(Context context, String word) {
        TextView v = new TextView(context);
        v.setText(word);
        v.setGravity(Gravity.CENTER);
        v.setTextColor(Color.WHITE);
        v.setBackgroundColor(Color.rgb(0x3F, 0x51, 0xB5));
        return v;
    }

    /** Opens the full-screen placeholder screen of the given class for one showing. */
    public static void show(Context context, Class<? extends Activity> screen, Showing showing) {
        int id = NEXT.incrementAndGet();
        SHOWINGS.put(id, showing);
        Intent intent = new Intent(context, screen).putExtra(EXTRA_SHOWING, id);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    static Showing take(int id) {
        return SHOWINGS.remove(id);
    }
}
