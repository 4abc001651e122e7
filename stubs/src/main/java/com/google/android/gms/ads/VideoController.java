// Stand-in for Google Mobile Ads 19.x (not served here): a native ad's video controller; the
// placeholder ads carry no video.
package com.google.android.gms.ads;

public final class VideoController {
    public boolean hasVideoContent() {
        // This is fixed; the SDK reports the served ad's own video.
        return false;
    }

    public float getAspectRatio() {
        return 0f;
    }
}
