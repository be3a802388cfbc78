/* Stand-in for ExoPlayer's TrackGroupArray (no registry here serves ExoPlayer): only named in Player.EventListener. */
package com.google.android.exoplayer2.source;

/**
 * Empty here; ExoPlayer's holds track groups.
 */
public class TrackGroupArray {
}
