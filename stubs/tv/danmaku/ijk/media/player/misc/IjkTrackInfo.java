/*
 * Stand-in for ijkplayer's IjkTrackInfo, which no registry here serves: the members JWS calls, read
 * from android.media.MediaPlayer.TrackInfo.
 */
package tv.danmaku.ijk.media.player.misc;

import android.media.MediaFormat;
import android.media.MediaPlayer;

public class IjkTrackInfo {

    private final MediaPlayer.TrackInfo trackInfo;

    public IjkTrackInfo(MediaPlayer.TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }

    public int getTrackType() {
        return trackInfo.getTrackType();
    }

    public String getLanguage() {
        return trackInfo.getLanguage();
    }

    public String getInfoInline() {
        MediaFormat format = trackInfo.getFormat();
        String mime = format != null ? format.getString(MediaFormat.KEY_MIME) : null;
        return getTrackType() + ", " + (mime != null ? mime : "und") + ", " + getLanguage();
    }
}
