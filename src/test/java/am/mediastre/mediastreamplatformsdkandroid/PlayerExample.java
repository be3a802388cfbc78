/*
 * Runs the README's scenario once and prints the results instead of asserting them. The
 * collector's production host is set to a local MetricsServer by reflection, and a callback prints
 * each call it hears. The SimpleExoPlayer's setters then play loading, play, a seek, pause and
 * end; after a wait, the events that the server received are printed and the server stops.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import analytics.MetricsServer;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The README's example: a player whose analytics go to the metrics server's replacement on this machine. */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void run() throws Exception {
        MetricsServer server = new MetricsServer();
        // The field is private and static, so setAccessible comes first and set takes a null
        // target.
        Field host = MediastreamPlayerCollector.class.getDeclaredField("TRACK_HOST_PROD");
        host.setAccessible(true);
        host.set(null, server.url());

        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.id = "my-content";
        config.accountId = "my-account";
        MediastreamPlayer player = new MediastreamPlayer(RuntimeEnvironment.getApplication(), config);
        player.addPlayerCallback(new MediastreamPlayerCallback() {
            @Override public void onPlay() { System.out.println("callback: onPlay"); }
            @Override public void onPause() { System.out.println("callback: onPause"); }
            @Override public void onReady() { System.out.println("callback: onReady"); }
            @Override public void onEnd() { System.out.println("callback: onEnd"); }
            @Override public void onError(String msg) { System.out.println("callback: onError " + msg); }
            @Override public void onNext() { System.out.println("callback: onNext"); }
            @Override public void onPrevious() { System.out.println("callback: onPrevious"); }
            @Override public void onFullscreen() { System.out.println("callback: onFullscreen"); }
            @Override public void offFullscreen() { System.out.println("callback: offFullscreen"); }
            @Override public void onNewSourceAdded() { System.out.println("callback: onNewSourceAdded"); }
        });

        // The media's part, played on the stand-in player: loaded, play, a seek, pause, the end.
        player.msPlayer.setDuration(60000);
        // READY while play is still off reports onReady and then onPause.
        player.msPlayer.setPlaybackState(Player.STATE_READY);
        player.msPlayer.setPlayWhenReady(true);
        // Plays for 1.5 s so that position and streamed time grow before the seek.
        Thread.sleep(1500);
        // The target 30000 lies inside the 60000 duration set above, to which the player clamps
        // positions.
        player.msPlayer.seekTo(30000);
        Thread.sleep(1500);
        player.msPlayer.setPlayWhenReady(false);
        player.msPlayer.setPlaybackState(Player.STATE_ENDED);

        // Events reach the server from other threads after the calls above, so this waits before
        // reading them.
        Thread.sleep(1000);
        System.out.println("The metrics server received:");
        for (Object event : server.events()) {
            System.out.println("  " + event);
        }
        server.stop();
    }
}
