// Stand-in helper for the ad SDKs not served here: the full-screen screen an interstitial or
// rewarded placeholder ad shows in. It reports opened when it comes up, ended once it has been on
// screen for Placeholder.playMillis, and closed when it is finished (tap or back closes it).
package stubs.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class PlaceholderActivity extends Activity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Placeholder.Showing showing;
    private final Runnable end = () -> {
        if (showing != null) {
            showing.ended();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showing = Placeholder.take(getIntent().getIntExtra(Placeholder.EXTRA_SHOWING, 0));
        if (showing == null) {
            finish();
            return;
        }
        android.widget.TextView v = Placeholder.view(this, "Ad");
        v.setOnClickListener(x -> finish());
        setContentView(v);
        showing.opened();
        handler.postDelayed(end, Placeholder.playMillis);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        close();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        close();
        super.onDestroy();
    }

    private void close() {
        handler.removeCallbacks(end);
        Placeholder.Showing s = showing;
        showing = null;
        if (s != null) {
            s.closed();
        }
    }
}
