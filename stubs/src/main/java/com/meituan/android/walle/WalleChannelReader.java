// Stand-in for the Walle channel reader (not served here): the APK carries no channel, so there is
// none to read.
package com.meituan.android.walle;

import android.content.Context;

public final class WalleChannelReader {
    private WalleChannelReader() {
    }

    public static String getChannel(Context context) {
        return null;
    }
}
