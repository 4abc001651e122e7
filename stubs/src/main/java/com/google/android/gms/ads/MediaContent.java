// Stand-in for Google Mobile Ads 19.x (not served here): a native ad's media, here the word the
// placeholder shows.
package com.google.android.gms.ads;

public final class MediaContent {
    private final String word;

    public MediaContent(String word) {
        this.word = word;
    }

    public String getWord() {
        return word;
    }
}
