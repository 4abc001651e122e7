// Stand-in for the Pangle SDK (not served here): the screen its full-screen ads show in; here the
// plain placeholder screen.
package com.bytedance.sdk.openadsdk;

import stubs.ads.PlaceholderActivity;

public class PangleAdActivity extends PlaceholderActivity {
}
