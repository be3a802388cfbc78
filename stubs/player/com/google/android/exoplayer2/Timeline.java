/* Stand-in for ExoPlayer's Timeline (no registry here serves ExoPlayer): only named in Player.EventListener. */
package com.google.android.exoplayer2;

/**
 * Empty here; ExoPlayer's Timeline is abstract.
 */
public class Timeline {
}
