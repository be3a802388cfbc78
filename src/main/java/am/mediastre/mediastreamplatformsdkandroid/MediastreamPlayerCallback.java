package am.mediastre.mediastreamplatformsdkandroid;

/**
 * @class MediastreamPlayerCallback
 * @description MediastreamPlayer callback interface.
 * You have to transform a class into MediastreamPlayer Listener.
 * Once you add this to the MediastreamPlayer you will receive the player status, separated from Exoplayer but corresponding the player status.
 * @see am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayer
 */
public interface MediastreamPlayerCallback {
    void onPlay ();
    void onPause ();
    void onReady ();
    void onEnd ();
    void onError (String msg);
    void onNext();
    void onPrevious();
    void onFullscreen();
    void offFullscreen();
    /**
     * Fired for each new source; the collector flushes queued events, then resets its first-play,
     * playing and buffering flags.
     */
    void onNewSourceAdded();
}
