// Stand-in for Google Mobile Ads 19.x (not served here): MobileAds as the app calls it.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    /** Nothing to set up: the stand-in ads load placeholders. */
    public static void initialize(Context context) {
    }
}
