/*
 * Mutable holder of one source's settings, read by MediastreamPlayer when it is built and again by
 * reloadPlayer; the defaults describe a tracked production VOD video.
 */
package am.mediastre.mediastreamplatformsdkandroid;

/**
 * The source that a MediastreamPlayer plays, and how its analytics are reported.
 */
public class MediastreamPlayerConfig {

    public enum VideoTypes { VOD, LIVE }

    public enum PlayerType { VIDEO, AUDIO }

    public enum Environment { PRODUCTION, DEV }

    /** Content id, sent as content_id on every event. */
    public String id;
    /** Only VOD reports a duration. */
    public VideoTypes type = VideoTypes.VOD;
    /** AUDIO reports content_audio_bitrate, VIDEO content_video_bitrate. */
    public PlayerType playerType = PlayerType.VIDEO;
    /** DEV sends no analytics. */
    public Environment environment = Environment.PRODUCTION;

    /**
     * When null, the events carry no account_id key.
     */
    public String accountId = null;
    public boolean trackEnabled = true;

}
