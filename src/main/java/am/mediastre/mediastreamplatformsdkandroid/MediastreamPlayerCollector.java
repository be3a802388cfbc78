/*
 * Turns player state changes into analytics events, queues them in a JSON array and posts them in
 * batches. The constructor registers two listeners. A player callback flushes and resets state
 * when a new source is added. An ExoPlayer listener drives the rest: READY while playing starts a
 * one-second position sampler and a ten-second ping that calls track(); READY while paused stops
 * both and queues playing and pause events; ENDED queues content_end, flushes and stops both
 * timers. The sampler thread and the listeners share playerCurrentTime and previousCurrentTime,
 * whose difference becomes relative_streamed_time.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediastreamPlayerCollector {

    /* Constants */
    private String TRACK_HOST = "";
    /**
     * Picked as TRACK_HOST in the constructor for every environment except DEV; in DEV, track()
     * returns before sending anything.
     */
    private static String TRACK_HOST_PROD = "https://metrics.analytics.example/inbound/v1/event/register/";
    private static String TRACK_HOST_DEV = "";

    /**
     * Used as both the first delay and the period of the ping timer: 10 becomes 10 * 1000 = 10000
     * ms, so a flush follows every ten seconds of playback.
     */
    private static Integer PING_INTERVAL_SECONDS = 10;

    /* Definitions */
    private boolean _trackEnabled = false;

    /* Configuration */
    private MediastreamPlayerConfig _config;

    /* Timers */
    private Timer currentTimeTimer;
    /**
     * Runs CollectorTask, and so track(), only between a playing READY and the next pause, end or
     * new source.
     */
    private Timer collectorTimer;
    /**
     * Position in ms at the last playing event; it is the baseline subtracted to get
     * relative_streamed_time.
     */
    private Long previousCurrentTime = 0L;
    /**
     * Last position sampled by GetCurrentTimeTask on the timer thread; it is null until the first
     * sample, both after construction and after a new source.
     */
    private Long playerCurrentTime;

    /* Mediastream */
    private MediastreamPlayer _mdstrm;
    /**
     * The player's own callback list, so every ready, play, pause, end and error is forwarded to
     * each registered callback, including the collector's own.
     */
    private List<MediastreamPlayerCallback> msCallbacks;
    private RequestQueue requestQueue;

    /* Params */
    private JSONArray eventsJsonArray = new JSONArray();

    /* CONFIG */
    private String accountId;

    /* Playback state */
    private Boolean isPlaying= false;
    /**
     * isBuffering and bufferingInit pair up: the start time is only meaningful while the flag is
     * true.
     */
    private Boolean isBuffering= false;
    /**
     * Set by a processed seek so that the READY which follows it does not queue an extra play
     * event.
     */
    private Boolean isFromSeek= false;
    private Long bufferingInit;//timestamp when the buffering started

    /**
     * True until the first READY after construction or after a new source; that READY queues
     * player_loaded and flushes at once.
     */
    private boolean firstPlay = true;

    /**
     * The player's msPlayer must already exist, because a listener is added to it here. Any
     * exception is caught and dropped, which can leave later fields unset.
     */
    public MediastreamPlayerCollector(MediastreamPlayer mdstrm, Boolean isTracking) {
        try {
            _mdstrm = mdstrm;
            // Only onNewSourceAdded does work; the other methods are empty because the collector
            // itself emits those notifications from the ExoPlayer listener below.
            _mdstrm.addPlayerCallback(new MediastreamPlayerCallback() {
                @Override
                public void onPlay() {
                }

                @Override
                public void onPause() {
                }

                @Override
                public void onReady() {
                }

                @Override
                public void onEnd() {
                }

                @Override
                public void onError(String msg) {
                }

                @Override
                public void onNext() {
                }

                @Override
                public void onPrevious() {
                }

                @Override
                public void onFullscreen() {
                }

                @Override
                public void offFullscreen() {
                }

                @Override
                public void onNewSourceAdded() {
                    // Flush before the reset so pending events go out while the flags still
                    // describe the previous source; the new source's time starts from 0.
                    track();
                    stopStreamCurrentTime();
                    stopCollectorPing();
                    previousCurrentTime = 0L;
                    playerCurrentTime = null;
                    firstPlay = true;
                    isPlaying = false;
                    isBuffering = false;
                }
            });

            // The config is read once here, so the DEV check in track() follows the first source.
            // The add methods instead re-read getCurrentMediaConfig() on each event.
            _config = _mdstrm.getCurrentMediaConfig();

            if (_config.environment == MediastreamPlayerConfig.Environment.DEV){
                TRACK_HOST = TRACK_HOST_DEV;
            } else {
                TRACK_HOST = TRACK_HOST_PROD;
            }

            _trackEnabled = isTracking;

            // Held by reference rather than copied, so callbacks added to the player later are
            // still notified.
            msCallbacks = mdstrm.getMediastreamCallbacks();
            /* Other events */
            mdstrm.msPlayer.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // On ENDED, isBuffering is left as it is; only isPlaying is cleared after the
                    // final flush.
                    if (playbackState == Player.STATE_ENDED) {
                        for (MediastreamPlayerCallback cb : msCallbacks) {
                            cb.onEnd();
                        }

                        // Record the end and flush before stopping sampling and the ping, so the
                        // final batch is sent even though no further ping follows.
                        addContentEndEvent(_mdstrm.msPlayer.getCurrentPosition());

                        track();//Tracking

                        stopStreamCurrentTime();
                        stopCollectorPing();
                        isPlaying = false;

                    } else if (playbackState == Player.STATE_READY) {
                        // The stall is measured in wall-clock time. For example, BUFFERING at 1000
                        // ms and READY at 3500 ms give a buffering_time of 2500 ms.
                        if (isBuffering) {
                            Long bufferingTime = System.currentTimeMillis() - bufferingInit;
                            addBufferingEvent(_mdstrm.msPlayer.getCurrentPosition(), bufferingTime);

                            isBuffering = false;
                        }

                        // This immediate flush runs while isPlaying is still false, so the first
                        // batch holds player_loaded (plus any buffering event) without a playing
                        // event.
                        if (firstPlay) {
                            addPlayerLoadEvent();
                            track();
                        }

                        for (MediastreamPlayerCallback cb : msCallbacks) {
                            cb.onReady();
                        }

                        // Autoplay is applied once and then cleared, so later READY states follow
                        // the user's own play and pause choice.
                        if (mdstrm.autoplay) {
                            mdstrm.msPlayer.setPlayWhenReady(mdstrm.autoplay);
                            mdstrm.autoplay = false;
                        }

                        // The player has stopped with playWhenReady false, which is treated as a
                        // pause.
                        if (!mdstrm.msPlayer.getPlayWhenReady()) {
                            // Paused
                            if (firstPlay) {
                                // Both branches notify onPause; only the first one also clears
                                // firstPlay.
                                for (MediastreamPlayerCallback cb : msCallbacks) {
                                    cb.onPause();
                                }
                                firstPlay = false;

                            } else {
                                for (MediastreamPlayerCallback cb : msCallbacks) {
                                    cb.onPause();
                                }
                            }

                            stopStreamCurrentTime();
                            stopCollectorPing();

                            // The streamed time up to the pause is recorded before the pause
                            // event, so no time is lost between the last ping and the pause.
                            addPlayingEvent(playerCurrentTime);
                            addPauseEvent(_mdstrm.msPlayer.getCurrentPosition());

                            isPlaying = false;
                            // A seek's READY that finds the player paused is used up here.
                            isFromSeek = false;

                            track();//Tracking

                        } else {
                            // Playing
                            if (firstPlay) {
                                for (MediastreamPlayerCallback cb : msCallbacks) {
                                    cb.onPlay();
                                }
                                firstPlay = false;

                            } else {
                                for (MediastreamPlayerCallback cb : msCallbacks) {
                                    cb.onPlay();
                                }
                            }

                            // Stop-then-start keeps at most one sampler running, even when READY
                            // repeats while the player is already playing; the first sample is
                            // taken immediately.
                            stopStreamCurrentTime();
                            startStreamCurrentTime();

                            isPlaying = true;

                            // A READY caused by a seek resumes playback without a new play event,
                            // because the seek event already marks the transition.
                            if (!isFromSeek) {
                                addPlayEvent(_mdstrm.msPlayer.getCurrentPosition());
                            }

                            isFromSeek = false;

                            // Restarting the ping moves the next flush to ten seconds after this
                            // READY.
                            stopCollectorPing();
                            startCollectorPing();
                        }
                    } else if (playbackState == Player.STATE_BUFFERING) {
                        // A repeated BUFFERING state moves the start forward, so only the latest
                        // stall is timed.
                        bufferingInit = System.currentTimeMillis();
                        isBuffering = true;
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException e) {
                    // Only forwards the error; the collector's timers and flags are not changed.
                    for (MediastreamPlayerCallback cb : msCallbacks) {
                        cb.onError(e.toString());
                    }
                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onSeekProcessed() {
                    // For example, with a last sample of 40000, a baseline of 30000 and a seek to
                    // 90000, the playing event reports 10000 ms streamed, the seek event goes from
                    // 40000 to 90000, and both values then become 90000.
                    isFromSeek = true;
                    addPlayingEvent(playerCurrentTime);
                    addSeekEvent(_mdstrm.msPlayer.getCurrentPosition(), playerCurrentTime);

                    // Move the baseline and the last sample to the seek target so the next
                    // relative_streamed_time does not count the jump, even before a new sample.
                    previousCurrentTime = _mdstrm.msPlayer.getCurrentPosition();
                    playerCurrentTime = previousCurrentTime;
                }
            });

        } catch (Exception ex) {

        }
    }

    /**
     * Written into every event's account_id; events queued before this call carry a null account.
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return this.accountId;
    }

    /**
     * Loading time is now minus the player's prepare timestamp, in ms. For example, preparing at
     * 12:00:00.000 and reaching READY at 12:00:01.250 gives 1250.
     */
    private synchronized void addPlayerLoadEvent(){
        try {
            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();

            eventDataDetails = fillBasicData(eventDataDetails);

            eventDataDetails.put("player_loading_time", new Date().getTime()-_mdstrm.initPreparePlayerTimestamp.getTime());

            eventData.put("name", "player_loaded");
            eventData.put("data", eventDataDetails);

            addDateAndAccount (eventData);

            eventsJsonArray.put(eventData);

        } catch (JSONException ex) {

        }
    }

    /**
     * Negative positions are clamped to 0, here and in the pause event.
     */
    private synchronized void addPlayEvent(Long position){
        try {
            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();

            eventDataDetails = fillBasicData(eventDataDetails);

            if (position < 0) position = 0L;
            eventDataDetails.put("position", position);

            eventData.put("name", "play");
            eventData.put("data", eventDataDetails);

            addDateAndAccount (eventData);

            eventsJsonArray.put(eventData);

        } catch (JSONException ex) {

        }
    }

    private synchronized void addPauseEvent(Long position){
        try {
            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();

            eventDataDetails = fillBasicData(eventDataDetails);

            if (position < 0) position = 0L;
            eventDataDetails.put("position", position);

            eventData.put("name", "pause");
            eventData.put("data", eventDataDetails);

            addDateAndAccount (eventData);

            eventsJsonArray.put(eventData);

        } catch (JSONException ex) {

        }
    }

    /**
     * Unlike play and pause, the position is sent without clamping.
     */
    private synchronized void addContentEndEvent(Long position){
        try {
            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();

            eventDataDetails = fillBasicData(eventDataDetails);

            eventDataDetails.put("position", position);

            eventData.put("name", "content_end");
            eventData.put("data", eventDataDetails);

            addDateAndAccount (eventData);

            eventsJsonArray.put(eventData);

        } catch (JSONException ex) {

        }
    }

    /**
     * Reports time streamed since the previous playing event. With a baseline of 30000 and
     * currentTime 40000, it reports 10000 and the baseline becomes 40000. During an ad it returns
     * early, leaving the baseline unchanged, so that time is counted in the next playing event.
     */
    private synchronized void addPlayingEvent(Long currentTime) {
        // skip ads
        if (_mdstrm.msPlayer.isPlayingAd())
            return;

        // No time sampled yet: nothing has been streamed since the last event
        if (currentTime == null) currentTime = previousCurrentTime;

        try {
            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();

            eventDataDetails = fillBasicData(eventDataDetails);

            Long position = _mdstrm.msPlayer.getCurrentPosition();
            eventDataDetails.put("position", position);

            Long relativeTime = currentTime - previousCurrentTime;
            previousCurrentTime = currentTime;
            eventDataDetails.put("relative_streamed_time", relativeTime);

            // Only VOD content sends a duration; for other types the player's duration is not
            // reported.
            if (_mdstrm.getCurrentMediaConfig().type ==
                MediastreamPlayerConfig.VideoTypes.VOD) {
                eventDataDetails.put("duration", _mdstrm.msPlayer.getDuration());
            }

            eventDataDetails.put("content_resolution", _mdstrm.getResolution());
            // The bitrate goes under an audio or a video key depending on the configured player
            // type.
            if (_mdstrm.getCurrentMediaConfig().playerType ==
                MediastreamPlayerConfig.PlayerType.AUDIO) {
                eventDataDetails.put("content_audio_bitrate", _mdstrm.getBitrate());
            }
            else {
                eventDataDetails.put("content_video_bitrate", _mdstrm.getBitrate());
            }

            eventData.put("name", "playing");
            eventData.put("data", eventDataDetails);

            addDateAndAccount (eventData);

            eventsJsonArray.put(eventData);

        } catch (JSONException ex) {

        }
    }

    /**
     * Called from READY with the whole stall, or from track() with the part since the last flush.
     */
    private synchronized void addBufferingEvent(Long position, Long bufferingTime){
        try {
            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();

            eventDataDetails = fillBasicData(eventDataDetails);

            eventDataDetails.put("position", position);
            eventDataDetails.put("buffering_time", bufferingTime);

            eventData.put("name", "buffering");
            eventData.put("data", eventDataDetails);

            addDateAndAccount (eventData);

            eventsJsonArray.put(eventData);

        } catch (JSONException ex) {

        }
    }

    /**
     * The position is the seek target and fromPosition is the last sampled time, which can lag the
     * real position by up to one second.
     */
    private synchronized void addSeekEvent(Long position, Long fromPosition){
        try {
            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();

            eventDataDetails = fillBasicData(eventDataDetails);

            eventDataDetails.put("position", position);
            eventDataDetails.put("from_position", fromPosition);

            eventData.put("name", "seek");
            eventData.put("data", eventDataDetails);

            addDateAndAccount (eventData);

            eventsJsonArray.put(eventData);

        } catch (JSONException ex) {

        }
    }

    /**
     * Adds the per-event fields to the inner data object. If a put fails, the same object comes
     * back partly filled rather than being dropped.
     */
    private JSONObject fillBasicData (JSONObject json) {
        try {
            json.put("timestamp", getFormattedCurrentDate());
            json.put("playback_id", _mdstrm.getPBId());
            json.put("session_id", _mdstrm.getSId());
            json.put("unique_id", _mdstrm.getUId());
            return json;

        } catch (JSONException je) {
            return json;
        }
    }

    /**
     * These fields go on the outer event object, alongside name and data, not inside data.
     */
    private void addDateAndAccount (JSONObject json){
        try {
            json.put("date", getFormattedCurrentDate());
            json.put("account_id", getAccountId());
            json.put("content_id", _mdstrm.getCurrentMediaConfig().id);

        } catch (JSONException ex){

        }
    }

    /**
     * Formats to whole seconds in UTC; the Z pattern then writes the offset as +0000.
     */
    String getFormattedCurrentDate () {
        Date time = Calendar.getInstance().getTime();
        SimpleDateFormat outputFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        outputFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return outputFmt.format(time);
    }

    /**
     * Creates a new Timer on each call, so callers stop the old one first. It samples at 0 ms and
     * then every 1000 ms.
     */
    void startStreamCurrentTime () {
        try {
            currentTimeTimer = new Timer();
            currentTimeTimer.schedule(new GetCurrentTimeTask(), 0, 1000);
        } catch (Exception ex) {
        }
    }

    /**
     * Clearing the field makes repeated stops harmless and lets start create a fresh Timer.
     */
    void stopStreamCurrentTime () {
        try {
            if (currentTimeTimer != null){
                currentTimeTimer.cancel();
                currentTimeTimer.purge();
                currentTimeTimer = null;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Like the sampler, this makes a new Timer on each call, so callers stop it first.
     */
    void startCollectorPing () {
        try {
            collectorTimer = new Timer();
            collectorTimer.schedule(new CollectorTask(), PING_INTERVAL_SECONDS * 1000, PING_INTERVAL_SECONDS * 1000);
        } catch (Exception ex){

        }
    }

    void stopCollectorPing () {
        try {
            if (collectorTimer != null) {
                collectorTimer.cancel();
                collectorTimer.purge();
                collectorTimer = null;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Flushes all queued events as one POST; it runs on the player thread and on the ping timer
     * thread, so it and the add methods are synchronized. While playing or buffering, it first
     * appends an interim event so each flush covers streamed or stalled time up to now.
     */
    private final synchronized void track () {
        // The check uses the config captured at construction.
        if (!_trackEnabled
                || _config.environment == MediastreamPlayerConfig.Environment.DEV) {
            return;
        }

        try {
            JSONObject data = new JSONObject();

            if (isPlaying) {
                addPlayingEvent(playerCurrentTime);
            }

            // Resetting the start time makes the next buffering_time cover only the time since
            // this flush. For example, a stall from 0 with a flush at 10000 reports 10000, and
            // READY at 12000 then reports 2000.
            if (isBuffering) {
                Long bufferingTime = System.currentTimeMillis() - bufferingInit;
                addBufferingEvent(_mdstrm.msPlayer.getCurrentPosition(), bufferingTime);
                bufferingInit = System.currentTimeMillis();
            }

            // Populate data and then send
            if (eventsJsonArray.length() > 0) {
                // The queued array is attached and then replaced, so events added after this point
                // form the next batch.
                data.put("data", eventsJsonArray);

                // Clear the events
                eventsJsonArray = new JSONArray();

                System.out.println("TRACK: " + data);

                sendData(data);

            }
        } catch (JSONException jse) {

        }
    }

    /**
     * Sends one batch as the body {"data": [...]}. It is called only from track(), so it runs
     * under the collector's lock.
     */
    private void sendData(JSONObject data) {
        // One queue per collector: each new queue starts its own dispatcher threads.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(_mdstrm.getPlayerContext());

        // The response is only printed. The error listener does nothing, and the batch has already
        // been removed from the queue, so a failed post is not sent again.
        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                TRACK_HOST, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        System.out.println("Response: " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

            // Volley sends asynchronously, so track() returns before the post completes.
            requestQueue.add(jsonObjReq);
    }

    /**
     * Runs on the sampler's Timer thread and only writes playerCurrentTime, which the listener and
     * ping threads read. A missing player records 0.
     */
    private class GetCurrentTimeTask extends TimerTask{
        @Override
        public void run() {
            try {
                if (_mdstrm != null) {
                    if (_mdstrm.msPlayer != null) {
                        playerCurrentTime =
                            _mdstrm.msPlayer.getCurrentPosition();
                    }
                    else {
                        playerCurrentTime = 0L;
                    }
                }

            } catch (Exception ex){

            }
        }
    }

    /**
     * Runs on the ping Timer thread; track() is synchronized with the add methods, so a flush
     * cannot interleave with an event being queued.
     */
    private class CollectorTask extends TimerTask{

        @Override
        public void run() {
            track();
        }
    }
}
