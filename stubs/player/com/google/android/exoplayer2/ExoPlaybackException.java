/* Stand-in for ExoPlayer's ExoPlaybackException (no registry here serves ExoPlayer): an error with a message. */
package com.google.android.exoplayer2;

/**
 * ExoPlayer's real constructor isn't public.
 */
public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message) {
        super(message);
    }
}
