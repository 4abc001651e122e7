// Stand-in for Google Mobile Ads 19.x (not served here): AdActivity, the screen full-screen ads
// show in; here the plain placeholder screen.
package com.google.android.gms.ads;

import stubs.ads.PlaceholderActivity;

public class AdActivity extends PlaceholderActivity {
}
