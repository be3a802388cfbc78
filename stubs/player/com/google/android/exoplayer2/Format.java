/* Stand-in for ExoPlayer's Format (no registry here serves ExoPlayer): the size and bitrate of a played track. */
package com.google.android.exoplayer2;

/**
 * ExoPlayer builds Formats through factories instead.
 */
public class Format {

    public final int width;
    public final int height;
    public final int bitrate;

    public Format(int width, int height, int bitrate) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }
}
