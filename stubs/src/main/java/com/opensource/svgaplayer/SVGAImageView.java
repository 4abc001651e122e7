// Stand-in for the SVGA player (not served here): a plain ImageView that "plays" a video item by
// timing it. Starting reports onStep(first frame, 0); each pass over the frames takes
// frames / FPS seconds and reports onRepeat, and after `loops` passes (0 = forever) onFinished.
// loops starts at 1: a plain start plays once.
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;
import com.opensource.svgaplayer.utils.SVGARange;

public class SVGAImageView extends ImageView {
    private final Handler main = new Handler(Looper.getMainLooper());
    private SVGAVideoEntity videoItem;
    private SVGACallback callback;
    private int loops = 1;
    private boolean clearsAfterStop = true;
    private boolean animating;
    private int passes;
    private long passMillis;
    private final Runnable passEnd = this::onPassEnd;

    public SVGAImageView(Context context) {
        super(context);
    }

    public SVGAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SVGAImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVideoItem(SVGAVideoEntity videoItem) {
        this.videoItem = videoItem;
    }

    public SVGAVideoEntity getVideoItem() {
        return videoItem;
    }

    public SVGACallback getCallback() {
        return callback;
    }

    public void setCallback(SVGACallback callback) {
        this.callback = callback;
    }

    public int getLoops() {
        return loops;
    }

    public void setLoops(int loops) {
        this.loops = loops;
    }

    public boolean getClearsAfterStop() {
        return clearsAfterStop;
    }

    public void setClearsAfterStop(boolean clearsAfterStop) {
        this.clearsAfterStop = clearsAfterStop;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void startAnimation() {
        startAnimation((SVGARange) null);
    }

    public void startAnimation(SVGARange range) {
        if (videoItem == null) return;
        main.removeCallbacks(passEnd);
        int first = range == null ? 0 : range.getLocation();
        int frames = range == null ? videoItem.getFrames() : range.getLength();
        play(first, frames);
    }

    /** Shows the frame; with andPlay, plays on from it to the last frame. */
    public void stepToFrame(int frame, boolean andPlay) {
        main.removeCallbacks(passEnd);
        animating = false;
        if (andPlay && videoItem != null) {
            play(frame, videoItem.getFrames() - frame);
        }
    }

    public void stopAnimation() {
        stopAnimation(clearsAfterStop);
    }

    public void stopAnimation(boolean clear) {
        main.removeCallbacks(passEnd);
        animating = false;
        if (clear) {
            setImageDrawable(null);
        }
    }

    private void play(int first, int frames) {
        animating = true;
        passes = 0;
        passMillis = Math.max(1, frames) * 1000L / videoItem.getFPS();
        if (callback != null) callback.onStep(first, 0.0);
        main.postDelayed(passEnd, passMillis);
    }

    private void onPassEnd() {
        passes++;
        if (loops > 0 && passes >= loops) {
            stopAnimation(clearsAfterStop);
            if (callback != null) callback.onFinished();
        } else {
            if (callback != null) callback.onRepeat();
            main.postDelayed(passEnd, passMillis);
        }
    }
}
