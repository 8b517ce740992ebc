// Plain stand-in for GSYVideoPlayer: turns the activity between portrait and landscape, by click
// or (when enabled) by the device sensor.
package com.shuyu.gsyvideoplayer.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class OrientationUtils {
    private final Activity activity;
    private final OrientationEventListener listener;
    private boolean paused;

    /** The player follows the turns through its onConfigurationChanged. */
    public OrientationUtils(Activity activity, StandardGSYVideoPlayer player) {
        this.activity = activity;
        listener = new OrientationEventListener(activity) {
            @Override public void onOrientationChanged(int deg) {
                if (paused || deg == ORIENTATION_UNKNOWN) return;
                if (deg > 60 && deg < 120) turn(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                else if (deg > 240 && deg < 300) turn(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else if (deg < 30 || deg > 330) turn(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        };
    }

    private void turn(int orientation) {
        if (activity.getRequestedOrientation() != orientation) activity.setRequestedOrientation(orientation);
    }

    private boolean isLand() {
        int o = activity.getRequestedOrientation();
        return o == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || o == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }

    /** Sensor-driven turning on or off. */
    public void setEnable(boolean enable) {
        if (enable) listener.enable();
        else listener.disable();
    }

    public void resolveByClick() {
        turn(isLand() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void backToProtVideo() {
        if (isLand()) turn(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void setIsPause(boolean pause) { paused = pause; }

    public void releaseListener() { listener.disable(); }
}
