/*
 * Ties one SimpleExoPlayer to the config it plays, to a list of MediastreamPlayerCallback and to a
 * MediastreamPlayerCollector built with a reference to this object; the events that collector
 * sends carry the ids these getters return. The constructor fixes a session id for the object's
 * life and a device id kept in preferences, then builds the player and the collector before
 * calling prepare(), which needs the collector. Each prepare(), whether from the constructor or
 * from reloadPlayer, draws a new playback id, passes the account id on, stamps
 * initPreparePlayerTimestamp and prepares the media player.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Plays the source of a MediastreamPlayerConfig, tells each MediastreamPlayerCallback of its state
 * and reports its analytics through a MediastreamPlayerCollector.
 */
public class MediastreamPlayer {

    public SimpleExoPlayer msPlayer;
    /** One-shot: the collector starts playback on the first READY and clears it. */
    public boolean autoplay = false;
    public Date initPreparePlayerTimestamp;

    private Context _context;
    private MediastreamPlayerConfig _config;
    private MediastreamPlayerCollector _collector;
    /**
     * getMediastreamCallbacks returns this list itself, so changes made through it change who is
     * told.
     */
    private List<MediastreamPlayerCallback> msCallbacks = new ArrayList<>();

    private String playbackId;
    /**
     * Drawn once per MediastreamPlayer and kept across reloadPlayer, unlike playbackId, which
     * prepare() renews for each source.
     */
    private String sessionId = UUID.randomUUID().toString();
    private String uniqueId;

    public MediastreamPlayer(Context context, MediastreamPlayerConfig config) {
        _context = context;
        _config = config;
        uniqueId = readUniqueId();
        msPlayer = new SimpleExoPlayer();
        // The collector must exist before prepare(), which calls setAccountId on it; a later
        // reloadPlayer keeps this collector and this trackEnabled.
        _collector = new MediastreamPlayerCollector(this, config.trackEnabled);
        prepare();
    }

    /**
     * Loads another source into the same player; the callbacks hear onNewSourceAdded while the old
     * source is still current.
     */
    public void reloadPlayer(MediastreamPlayerConfig config) {
        // At this point the getters still give the old source's content and playback ids, and the
        // new-source test expects the old content's last playing event to carry them.
        for (MediastreamPlayerCallback cb : msCallbacks) {
            cb.onNewSourceAdded();
        }
        _config = config;
        prepare();
    }

    private void prepare() {
        playbackId = UUID.randomUUID().toString();
        _collector.setAccountId(_config.accountId);
        initPreparePlayerTimestamp = new Date();
        msPlayer.prepare();
    }

    /** One id per device, kept in the app's preferences. */
    private String readUniqueId() {
        SharedPreferences prefs = _context.getSharedPreferences("mediastream_player", Context.MODE_PRIVATE);
        String id = prefs.getString("unique_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply() updates the preferences in memory at once and writes to disk in the
            // background, so later players on this device reuse the id.
            prefs.edit().putString("unique_id", id).apply();
        }
        return id;
    }

    public void addPlayerCallback(MediastreamPlayerCallback callback) {
        msCallbacks.add(callback);
    }

    public List<MediastreamPlayerCallback> getMediastreamCallbacks() {
        return msCallbacks;
    }

    public MediastreamPlayerConfig getCurrentMediaConfig() {
        return _config;
    }

    public Context getPlayerContext() {
        return _context;
    }

    public String getPBId() {
        return playbackId;
    }

    public String getSId() {
        return sessionId;
    }

    public String getUId() {
        return uniqueId;
    }

    /** "WIDTHxHEIGHT" of the video, or null when there is none. */
    public String getResolution() {
        Format format = msPlayer.getVideoFormat();
        return format == null ? null : format.width + "x" + format.height;
    }

    /** Bitrate of the audio for AUDIO, else of the video; 0 when there is none. */
    public int getBitrate() {
        // For example, an AUDIO config with a 128000 audio bitrate and a 2500000 video bitrate
        // gives 128000.
        Format format = _config.playerType == MediastreamPlayerConfig.PlayerType.AUDIO
                ? msPlayer.getAudioFormat() : msPlayer.getVideoFormat();
        return format == null ? 0 : format.bitrate;
    }
}
