/*
 * Plain holder of the mini player's display text and image addresses; every field is public and
 * starts non-null.
 */
package am.mediastre.mediastreamplatformsdkandroid;

public class MediastreamMiniPlayerConfig {

    public String albumName = "";
    public String songName = "";
    public String description = "";
    public String imageUrl = "https://s3.amazonaws.com/platform.media.example/img/default-audio.jpg";

    public String imageIconUrl = "";

}
