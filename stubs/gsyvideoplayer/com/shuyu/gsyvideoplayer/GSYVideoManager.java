// Plain stand-in for GSYVideoPlayer: knows the playing MediaPlayer and the fullscreen activity.
package com.shuyu.gsyvideoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;

public class GSYVideoManager {
    private static final GSYVideoManager INSTANCE = new GSYVideoManager();
    private MediaPlayer mediaPlayer;
    private boolean needMute;
    private Activity fullActivity;

    public static GSYVideoManager instance() { return INSTANCE; }

    /** Set by the player once prepared, null when released; the mute setting carries over. */
    public void setMediaPlayer(MediaPlayer mp) {
        mediaPlayer = mp;
        setNeedMute(needMute);
    }

    public boolean isPlaying() { return mediaPlayer != null && mediaPlayer.isPlaying(); }

    public void setNeedMute(boolean mute) {
        needMute = mute;
        if (mediaPlayer != null) mediaPlayer.setVolume(mute ? 0f : 1f, mute ? 0f : 1f);
    }

    /** Set by StandardGSYVideoPlayer.startWindowFullscreen. */
    public void setFullActivity(Activity a) { fullActivity = a; }

    /** Turns the fullscreen activity back to portrait; false when it was not fullscreen. */
    public static boolean backFromWindowFull(Context context) {
        if (INSTANCE.fullActivity == null || INSTANCE.fullActivity != context) return false;
        INSTANCE.fullActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        INSTANCE.fullActivity = null;
        return true;
    }
}
