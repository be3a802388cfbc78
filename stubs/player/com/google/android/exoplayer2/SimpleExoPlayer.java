/*
 * Stand-in for ExoPlayer's SimpleExoPlayer (no registry here serves ExoPlayer). It decodes and renders
 * nothing: it keeps a player's state and position and tells its listeners of each change as a player
 * would. The media's part (loaded, stalled, ended, failed, formats, ads) is played through its setters.
 */
package com.google.android.exoplayer2;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    private interface Event {
        void tell(EventListener listener);
    }

    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Queue<Event> pending = new ArrayDeque<>();
    private boolean telling;

    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    /** Position at positionSince; it advances with the clock while READY and playWhenReady. */
    private long position;
    private long positionSince;
    /** -1 while unknown. */
    private long duration = -1;
    private Format videoFormat;
    private Format audioFormat;
    private boolean playingAd;

    public void prepare() {
        moveTo(0);
        setPlaybackState(STATE_BUFFERING);
    }

    /**
     * Tells listeners even when nothing changed, whereas ExoPlayer reports onPlayerStateChanged
     * only on a change.
     */
    public void setPlaybackState(final int state) {
        final boolean play;
        synchronized (this) {
            freezePosition();
            playbackState = state;
            play = playWhenReady;
        }
        tell(listener -> listener.onPlayerStateChanged(play, state));
    }

    @Override
    public void setPlayWhenReady(final boolean play) {
        final int state;
        synchronized (this) {
            if (playWhenReady == play) return;
            freezePosition();
            playWhenReady = play;
            state = playbackState;
        }
        tell(listener -> listener.onPlayerStateChanged(play, state));
    }

    /**
     * The state is left as it is, whereas ExoPlayer moves to STATE_IDLE after an error.
     */
    public void setPlayerError(final ExoPlaybackException error) {
        tell(listener -> listener.onPlayerError(error));
    }

    @Override
    public void seekTo(long positionMs) {
        moveTo(positionMs);
        // Only onSeekProcessed is told, whereas ExoPlayer also reports a position discontinuity
        // for a seek.
        tell(EventListener::onSeekProcessed);
    }

    @Override
    public synchronized long getCurrentPosition() {
        long current = position;
        if (playbackState == STATE_READY && playWhenReady) {
            current += System.currentTimeMillis() - positionSince;
        }
        return duration >= 0 ? Math.min(current, duration) : current;
    }

    private void freezePosition() {
        moveTo(getCurrentPosition());
    }

    private synchronized void moveTo(long positionMs) {
        position = positionMs;
        positionSince = System.currentTimeMillis();
    }

    /** Tells every listener; a change made while they are told is told after them, in order. */
    private void tell(Event event) {
        pending.add(event);
        if (telling) return;
        telling = true;
        try {
            for (Event next = pending.poll(); next != null; next = pending.poll()) {
                // Listeners run on the caller's thread during the call, whereas ExoPlayer calls
                // them on its application looper.
                for (EventListener listener : listeners) {
                    next.tell(listener);
                }
            }
        } finally {
            telling = false;
        }
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized int getPlaybackState() {
        return playbackState;
    }

    @Override
    public synchronized long getDuration() {
        return duration;
    }

    public synchronized void setDuration(long durationMs) {
        duration = durationMs;
    }

    @Override
    public synchronized boolean isPlayingAd() {
        return playingAd;
    }

    public synchronized void setPlayingAd(boolean ad) {
        playingAd = ad;
    }

    public synchronized Format getVideoFormat() {
        return videoFormat;
    }

    public synchronized void setVideoFormat(Format format) {
        videoFormat = format;
    }

    public synchronized Format getAudioFormat() {
        return audioFormat;
    }

    public synchronized void setAudioFormat(Format format) {
        audioFormat = format;
    }
}
