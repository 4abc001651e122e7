// Stand-in for the SVGA player (not served here): reads the named asset (as named, or with
// ".svga" added) and hands an SVGAVideoEntity to the completion on the main looper; a missing
// asset or context reports onError.
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SVGAParser {
    private static final SVGAParser SHARED = new SVGAParser(null);
    private Context context;
    private int frameWidth;
    private int frameHeight;

    public SVGAParser(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    public static SVGAParser shareParser() {
        return SHARED;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public interface ParseCompletion {
        void onComplete(SVGAVideoEntity videoItem);

        void onError();
    }

    public void decodeFromAssets(String name, ParseCompletion completion) {
        byte[] data = context == null ? null : read(name);
        if (data == null && context != null) {
            data = read(name + ".svga");
        }
        final byte[] bytes = data;
        final int w = frameWidth;
        final int h = frameHeight;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (completion == null) return;
            if (bytes == null) completion.onError();
            else completion.onComplete(new SVGAVideoEntity(name, bytes, w, h));
        });
    }

    private byte[] read(String asset) {
        try (InputStream in = context.getAssets().open(asset)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
