/*
 * Robolectric tests that drive a MediastreamPlayer by calling the setters of its SimpleExoPlayer,
 * then check what its callbacks hear and which analytics events reach a MetricsServer on
 * 127.0.0.1. Before each test the collector's static production host is pointed at that server by
 * reflection, and after each test the server stops. Events arrive on other threads some time after
 * the change that caused them. For that reason the tests read them through the await helpers,
 * which poll the server's list every 50 ms until enough events have come or a timeout runs out,
 * and through named, which filters by event name.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static com.google.android.exoplayer2.Player.STATE_BUFFERING;
import static com.google.android.exoplayer2.Player.STATE_ENDED;
import static com.google.android.exoplayer2.Player.STATE_READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import analytics.MetricsServer;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerTest {

    private MetricsServer server;

    @Before
    public void startServer() throws Exception {
        server = new MetricsServer();
        pointCollectorAt("TRACK_HOST_PROD", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void callbacksReachEachAddedCallback() {
        // The constructor's prepare() has already reported BUFFERING before any callback is added,
        // so neither recorder hears it.
        MediastreamPlayer player = newPlayer(config("c1"));
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        player.addPlayerCallback(first);
        player.addPlayerCallback(second);

        player.msPlayer.setPlaybackState(STATE_READY);
        player.msPlayer.setPlayWhenReady(true);
        player.msPlayer.setPlayWhenReady(false);
        player.msPlayer.setPlaybackState(STATE_ENDED);
        player.msPlayer.setPlayerError(new ExoPlaybackException("decoder failed"));

        // A READY report gives ready and then pause or play by playWhenReady: play off gives
        // ready, pause; play on gives ready, play; play off again gives ready, pause; ENDED gives
        // end; the error text is the exception's toString, as string concatenation uses.
        List<String> expected = Arrays.asList("ready", "pause", "ready", "play", "ready", "pause", "end",
                "error " + new ExoPlaybackException("decoder failed"));
        assertEquals(expected, first.calls);
        assertEquals(expected, second.calls);
    }

    @Test
    public void productionSendsEachEventWithItsIds() throws Exception {
        // Counted before the player exists, so the last assertion sees only the Volley threads
        // that this player started.
        long volleyThreadsBefore = volleyThreads();
        MediastreamPlayer player = newPlayer(config("c1"));
        SimpleExoPlayer media = player.msPlayer;
        media.setPlaybackState(STATE_READY);
        media.setPlayWhenReady(true);
        Thread.sleep(100);
        // Seeks from about 100 ms to 30000 while playing, so the seek event's position is 30000
        // plus the few milliseconds played since, hence the check of at least 30000 and under
        // 31000.
        media.seekTo(30000);
        media.setPlaybackState(STATE_BUFFERING);
        media.setPlaybackState(STATE_READY);
        media.setPlayWhenReady(false);
        media.setPlaybackState(STATE_ENDED);
        await("content_end", 1);
        // Two pauses: one from the first READY while playWhenReady was still false, and one from
        // setPlayWhenReady(false).
        JSONObject pause = await("pause", 2).get(1);

        for (String name : new String[] {"player_loaded", "play", "playing", "seek", "buffering", "pause"}) {
            assertFalse(name, named(name).isEmpty());
        }
        // Every event, whatever its name, must carry the same content, account, playback, session
        // and unique ids as the player's getters.
        for (JSONObject event : server.events()) {
            assertEquals("c1", event.getString("content_id"));
            assertEquals("account", event.getString("account_id"));
            JSONObject data = event.getJSONObject("data");
            assertEquals(player.getPBId(), data.getString("playback_id"));
            assertEquals(player.getSId(), data.getString("session_id"));
            assertEquals(player.getUId(), data.getString("unique_id"));
        }
        assertTrue(named("player_loaded").get(0).getJSONObject("data").has("player_loading_time"));
        assertTrue(named("buffering").get(0).getJSONObject("data").has("buffering_time"));
        JSONObject seek = named("seek").get(0).getJSONObject("data");
        assertTrue(seek.getLong("position") >= 30000 && seek.getLong("position") < 31000);
        assertTrue(seek.has("from_position"));
        // The event that arrived just before the second pause must be a playing event.
        assertEquals("playing", server.events().get(server.events().indexOf(pause) - 1).getString("name"));
        // A Volley RequestQueue starts one cache dispatcher and four network dispatchers by
        // default, so more than five new threads would mean more than one queue.
        assertTrue("one queue's dispatchers for four batches", volleyThreads() - volleyThreadsBefore <= 5);
    }

    @Test
    public void seekWhilePausedCountsNoJumpAndPlayIsRecorded() throws Exception {
        SimpleExoPlayer media = newPlayer(config("c1")).msPlayer;
        media.setPlaybackState(STATE_READY);
        media.setPlayWhenReady(true);
        Thread.sleep(100);
        // The seek to 60000 comes while paused, after about 100 ms of play; the loop below
        // requires that no playing event reports a negative relative_streamed_time across that
        // jump.
        media.setPlayWhenReady(false);
        media.seekTo(60000);
        media.setPlaybackState(STATE_BUFFERING);
        media.setPlaybackState(STATE_READY);
        media.setPlayWhenReady(true);
        media.setPlayWhenReady(false);

        // Four pauses: the first READY with play off, the pause after 100 ms, the READY after the
        // seek's buffering while still paused, and the last pause.
        await("pause", 4);
        // Only the two setPlayWhenReady(true) calls count as play.
        assertEquals(2, named("play").size());
        for (JSONObject playing : named("playing")) {
            assertTrue(playing.toString(), playing.getJSONObject("data").getLong("relative_streamed_time") >= 0);
        }
    }

    @Test
    public void pingSendsPlayingWhilePlaying() throws Exception {
        MediastreamPlayer player = newPlayer(config("c1"));
        player.msPlayer.setPlaybackState(STATE_READY);
        await("pause", 1);
        // Drops the events from loading and the first READY, so that only what follows play is
        // counted.
        server.events().clear();

        player.msPlayer.setPlayWhenReady(true);
        long start = System.currentTimeMillis();
        await("playing", 1, 15000);
        // A playing event sent at play start would end the wait at once and fail this check; the
        // first one must come at least 9 s after play and within 15 s.
        assertTrue(System.currentTimeMillis() - start >= 9000);
        player.msPlayer.setPlayWhenReady(false);
    }

    @Test
    public void trackingOffSendsNothingButCallbacksArrive() throws Exception {
        // The DEV host also points at the server, so any event a DEV config sent would be seen.
        pointCollectorAt("TRACK_HOST_DEV", server.url());
        MediastreamPlayerConfig dev = config("dev");
        dev.environment = MediastreamPlayerConfig.Environment.DEV;
        MediastreamPlayerConfig untracked = config("untracked");
        untracked.trackEnabled = false;

        for (MediastreamPlayerConfig config : Arrays.asList(dev, untracked)) {
            MediastreamPlayer player = newPlayer(config);
            Recorder recorder = new Recorder();
            player.addPlayerCallback(recorder);
            player.msPlayer.setPlaybackState(STATE_READY);
            player.msPlayer.setPlayWhenReady(true);
            player.msPlayer.setPlayWhenReady(false);
            player.msPlayer.setPlaybackState(STATE_ENDED);
            assertEquals(Arrays.asList("ready", "pause", "ready", "play", "ready", "pause", "end"), recorder.calls);
        }
        // Gives sends that are still on their way 1.5 s to arrive before asserting that none came.
        Thread.sleep(1500);
        assertEquals(0, server.events().size());
    }

    @Test
    public void newSourceFlushesOldContentAndLoadsAgain() throws Exception {
        MediastreamPlayer player = newPlayer(config("c1"));
        player.msPlayer.setPlaybackState(STATE_READY);
        player.msPlayer.setPlayWhenReady(true);
        String firstPlayback = player.getPBId();
        // Plays c1 for 1.2 s so that c1 has streamed time when the source changes.
        Thread.sleep(1200);

        player.reloadPlayer(config("c2"));
        // The first playing event came at c1's READY; the second one, sent on reload, must still
        // carry c1 and its playback id, not c2's.
        JSONObject flushed = await("playing", 2).get(1);
        assertEquals("c1", flushed.getString("content_id"));
        assertEquals(firstPlayback, flushed.getJSONObject("data").getString("playback_id"));

        // READY on the new source yields a player_loaded for c2 under the playback id that
        // reloadPlayer's prepare() drew.
        player.msPlayer.setPlaybackState(STATE_READY);
        JSONObject loaded = await("player_loaded", "c2");
        assertEquals("c2", loaded.getString("content_id"));
        assertEquals(player.getPBId(), loaded.getJSONObject("data").getString("playback_id"));
        assertNotEquals(firstPlayback, player.getPBId());
        Thread.sleep(200);
        // After 200 ms of c2, pausing sends a playing event for c2 whose relative_streamed_time
        // must not be negative.
        player.msPlayer.setPlayWhenReady(false);
        assertTrue(await("playing", "c2").getJSONObject("data").getLong("relative_streamed_time") >= 0);
    }

    @Test
    public void playingEventDescribesTheContent() throws Exception {
        MediastreamPlayerConfig vodVideo = config("vod-video");
        MediastreamPlayerConfig liveAudio = config("live-audio");
        liveAudio.type = MediastreamPlayerConfig.VideoTypes.LIVE;
        liveAudio.playerType = MediastreamPlayerConfig.PlayerType.AUDIO;
        // With a null account id, the live audio's events must lack the account_id key.
        liveAudio.accountId = null;
        for (MediastreamPlayerConfig config : Arrays.asList(vodVideo, liveAudio)) {
            MediastreamPlayer player = newPlayer(config);
            // Both players get the same duration and formats, so only the config decides what is
            // reported: VOD reports duration 120000 and LIVE none; VIDEO reports 2500000 and
            // 1280x720, AUDIO reports 128000.
            player.msPlayer.setDuration(120000);
            player.msPlayer.setVideoFormat(new Format(1280, 720, 2500000));
            player.msPlayer.setAudioFormat(new Format(0, 0, 128000));
            player.msPlayer.setPlaybackState(STATE_READY);
        }

        JSONObject vod = await("playing", "vod-video");
        assertEquals(120000, vod.getJSONObject("data").getLong("duration"));
        assertEquals(2500000, vod.getJSONObject("data").getInt("content_video_bitrate"));
        assertFalse(vod.getJSONObject("data").has("content_audio_bitrate"));
        assertEquals("1280x720", vod.getJSONObject("data").getString("content_resolution"));
        assertEquals("account", vod.getString("account_id"));

        JSONObject live = await("playing", "live-audio");
        assertFalse(live.getJSONObject("data").has("duration"));
        assertEquals(128000, live.getJSONObject("data").getInt("content_audio_bitrate"));
        assertFalse(live.getJSONObject("data").has("content_video_bitrate"));
        assertFalse(live.has("account_id"));
    }

    @Test
    public void relativeStreamedTimeRunsFromLastPlayingEventAndSeekTarget() throws Exception {
        MediastreamPlayer player = newPlayer(config("c1"));
        player.msPlayer.setPlaybackState(STATE_READY);
        player.msPlayer.setPlayWhenReady(true);
        Thread.sleep(2200);
        // The seek sends playing event 1, about 2200 ms after the READY-time event 0, so its
        // relative_streamed_time falls inside 1000 to 3000.
        player.msPlayer.seekTo(60000);
        Thread.sleep(2200);
        // Event 2, at this pause, counts from the seek target 60000, not from the position of
        // about 2200 before the seek, so it too is about 2200 rather than about 60000.
        player.msPlayer.setPlayWhenReady(false);

        List<JSONObject> playing = await("playing", 3);
        long beforeSeek = playing.get(1).getJSONObject("data").getLong("relative_streamed_time");
        long afterSeek = playing.get(2).getJSONObject("data").getLong("relative_streamed_time");
        assertTrue("before the seek: " + beforeSeek, beforeSeek >= 1000 && beforeSeek <= 3000);
        assertTrue("after the seek: " + afterSeek, afterSeek >= 1000 && afterSeek <= 3000);
    }

    @Test
    public void noPlayingEventWhileAnAdPlays() throws Exception {
        MediastreamPlayer player = newPlayer(config("c1"));
        // While an ad plays, no playing event may be sent, yet both pauses still are.
        player.msPlayer.setPlayingAd(true);
        player.msPlayer.setPlaybackState(STATE_READY);
        player.msPlayer.setPlayWhenReady(true);
        player.msPlayer.setPlayWhenReady(false);

        await("pause", 2);
        assertTrue(named("playing").isEmpty());
    }

    /**
     * Sets a private static field of the collector; the null target in set is allowed because the
     * field is static.
     */
    private static void pointCollectorAt(String field, String url) throws Exception {
        Field host = MediastreamPlayerCollector.class.getDeclaredField(field);
        host.setAccessible(true);
        host.set(null, url);
    }

    /**
     * Volley's dispatchers are Thread subclasses in com.android.volley, so their class names pick
     * them out among all live threads.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().startsWith("com.android.volley")).count();
    }

    private static MediastreamPlayerConfig config(String id) {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.id = id;
        config.accountId = "account";
        return config;
    }

    private static MediastreamPlayer newPlayer(MediastreamPlayerConfig config) {
        return new MediastreamPlayer(RuntimeEnvironment.getApplication(), config);
    }

    /** The first event of that name and content to reach the server. */
    private JSONObject await(String name, String contentId) throws Exception {
        // Polls up to 100 times, 50 ms apart (about 5 s in all), and returns the first match in
        // arrival order.
        for (int tries = 0; tries < 100; tries++) {
            for (JSONObject event : named(name)) {
                if (event.getString("content_id").equals(contentId)) return event;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + name + " of " + contentId + " in " + server.events());
    }

    private List<JSONObject> named(String name) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : server.events()) {
            if (event.getString("name").equals(name)) found.add(event);
        }
        return found;
    }

    private List<JSONObject> await(String name, int count) throws Exception {
        return await(name, count, 5000);
    }

    /** The events of that name, once at least count of them reached the server. */
    private List<JSONObject> await(String name, int count, long timeoutMs) throws Exception {
        // Returns every event of that name, which may be more than count.
        long end = System.currentTimeMillis() + timeoutMs;
        while (named(name).size() < count) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("fewer than " + count + " " + name + " in " + server.events());
            }
            Thread.sleep(50);
        }
        return named(name);
    }

    /**
     * Records the five state callbacks as text so that a test can compare their order; the other
     * callbacks are not recorded.
     */
    static class Recorder implements MediastreamPlayerCallback {
        final List<String> calls = new ArrayList<>();

        @Override public void onPlay() { calls.add("play"); }
        @Override public void onPause() { calls.add("pause"); }
        @Override public void onReady() { calls.add("ready"); }
        @Override public void onEnd() { calls.add("end"); }
        @Override public void onError(String msg) { calls.add("error " + msg); }
        @Override public void onNext() { }
        @Override public void onPrevious() { }
        @Override public void onFullscreen() { }
        @Override public void offFullscreen() { }
        @Override public void onNewSourceAdded() { }
    }
}
