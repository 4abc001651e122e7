// Stand-in for the SVGA player (not served here): a decoded animation. The stand-in does not
// render SVGA; it keeps the asset's bytes and plays a fixed number of frames per second.
package com.opensource.svgaplayer;

public final class SVGAVideoEntity {
    /** Frames a placeholder animation has, and its frame rate. */
    public static final int FRAMES = 60;
    public static final int FPS = 30;

    private final String name;
    private final byte[] data;
    private final int width;
    private final int height;

    SVGAVideoEntity(String name, byte[] data, int width, int height) {
        this.name = name;
        this.data = data;
        this.width = width;
        this.height = height;
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }

    public int getFrames() {
        return FRAMES;
    }

    public int getFPS() {
        return FPS;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
