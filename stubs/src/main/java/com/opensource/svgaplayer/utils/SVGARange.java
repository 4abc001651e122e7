// Stand-in for the SVGA player (not served here): a range of frames, from a first frame for a
// number of frames.
package com.opensource.svgaplayer.utils;

public final class SVGARange {
    private final int location;
    private final int length;

    public SVGARange(int location, int length) {
        this.location = location;
        this.length = length;
    }

    public int getLocation() {
        return location;
    }

    public int getLength() {
        return length;
    }
}
