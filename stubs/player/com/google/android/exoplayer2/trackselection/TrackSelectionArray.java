/* Stand-in for ExoPlayer's TrackSelectionArray (no registry here serves ExoPlayer): only named in Player.EventListener. */
package com.google.android.exoplayer2.trackselection;

/**
 * Empty here; ExoPlayer's holds track selections.
 */
public class TrackSelectionArray {
}
