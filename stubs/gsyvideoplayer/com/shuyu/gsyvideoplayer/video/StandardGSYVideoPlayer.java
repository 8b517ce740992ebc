// Plain stand-in for GSYVideoPlayer: MediaPlayer on a SurfaceView, with back, title and fullscreen views.
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;

/**
 * Unlike the library's player, this view draws no start button, seek bar, loading or error views
 * and handles no touch gestures; only the back, title and fullscreen labels are shown.
 */
public class StandardGSYVideoPlayer extends FrameLayout {
    private static final int IDLE = 0, PREPARING = 1, PREPARED = 2, COMPLETED = 3;
    private final TextView back, title, fullscreen;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::report;
    private SurfaceHolder holder;
    private MediaPlayer mp;
    private int state = IDLE, buffered;
    private String url = "";
    private long seekOnStart;
    private float speed = 1f;
    private boolean holdStart;
    private GSYSampleCallBack callBack = new GSYSampleCallBack();
    private GSYVideoProgressListener progressListener = (p, s, pos, dur) -> {};

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        SurfaceView surface = new SurfaceView(context);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder h) {
                holder = h;
                if (mp != null) mp.setDisplay(h);
            }
            @Override public void surfaceChanged(SurfaceHolder h, int format, int w, int ht) {}
            @Override public void surfaceDestroyed(SurfaceHolder h) {
                holder = null;
                if (mp != null) mp.setDisplay(null);
            }
        });
        addView(surface, new LayoutParams(-1, -1, Gravity.CENTER));
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        back = label("‹", 24, Gravity.TOP | Gravity.START, 0, pad);
        title = label("", 15, Gravity.TOP | Gravity.START, 4 * pad, pad);
        fullscreen = label("⛶", 20, Gravity.BOTTOM | Gravity.END, 0, pad);
    }

    private TextView label(String text, int sp, int gravity, int left, int pad) {
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(Color.WHITE);
        t.setPadding(pad, pad, pad, pad);
        LayoutParams lp = new LayoutParams(-2, -2, gravity);
        lp.leftMargin = left;
        addView(t, lp);
        return t;
    }

    /**
     * The library returns ImageViews for the back and fullscreen buttons; here both are TextViews
     * showing a glyph, typed only as View.
     */
    public View getBackButton() { return back; }

    public TextView getTitleTextView() { return title; }

    public View getFullscreenButton() { return fullscreen; }

    /** From GSYVideoOptionBuilder.build; seekOnStart (ms) is used by the next prepare only. */
    public void setUp(String url, String videoTitle, long seekOnStart, GSYSampleCallBack callBack,
            GSYVideoProgressListener progressListener) {
        this.url = url;
        this.seekOnStart = seekOnStart;
        this.callBack = callBack;
        this.progressListener = progressListener;
        title.setText(videoTitle);
    }

    public void startPlayLogic() {
        stop();
        holdStart = false;
        mp = new MediaPlayer();
        mp.setOnPreparedListener(p -> {
            state = PREPARED;
            if (seekOnStart > 0) p.seekTo((int) seekOnStart);
            seekOnStart = 0;
            GSYVideoManager.instance().setMediaPlayer(p);
            // onVideoPause came while preparing: wait for onVideoResume.
            if (!holdStart) play();
            callBack.onPrepared(url, title.getText());
        });
        mp.setOnCompletionListener(p -> {
            state = COMPLETED;
            handler.removeCallbacks(tick);
            callBack.onAutoComplete(url, title.getText());
        });
        mp.setOnErrorListener((p, what, extra) -> {
            fail();
            return true;
        });
        mp.setOnBufferingUpdateListener((p, percent) -> buffered = percent);
        try {
            mp.setDataSource(getContext(), Uri.parse(url));
        } catch (Exception e) {
            fail();
            return;
        }
        if (holder != null) mp.setDisplay(holder);
        state = PREPARING;
        mp.prepareAsync();
    }

    private void fail() {
        stop();
        callBack.onPlayError(url, title.getText());
    }

    private void play() {
        mp.start();
        mp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        state = PREPARED;
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
    }

    private void report() {
        if (mp == null || state != PREPARED) return;
        if (mp.isPlaying()) {
            long pos = mp.getCurrentPosition(), dur = mp.getDuration();
            progressListener.onProgress(dur > 0 ? (int) (pos * 100 / dur) : 0, buffered, pos, dur);
        }
        handler.postDelayed(tick, 1000);
    }

    public void onVideoPause() {
        if (state == PREPARING) holdStart = true;
        if (state == PREPARED && mp.isPlaying()) mp.pause();
    }

    /** MediaPlayer keeps the paused position, so there is nothing to seek back to. */
    public void onVideoResume(boolean seek) {
        holdStart = false;
        if (state >= PREPARED && !mp.isPlaying()) play();
    }

    /** Milliseconds; 0 unless a video is prepared and not yet played to its end. */
    public long getCurrentPositionWhenPlaying() {
        return state == PREPARED ? mp.getCurrentPosition() : 0;
    }

    /** Before a video is prepared the position is kept for its start. */
    public void seekTo(long ms) {
        if (state >= PREPARED) mp.seekTo((int) ms);
        else seekOnStart = ms;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        if (state == PREPARED && mp.isPlaying()) mp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    /** Turns the activity to landscape; this same view stays the player. The bars are left to the theme. */
    public StandardGSYVideoPlayer startWindowFullscreen(Context context, boolean hideActionBar, boolean hideStatusBar) {
        Activity a = (Activity) context;
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        GSYVideoManager.instance().setFullActivity(a);
        return this;
    }

    /** This view, also in fullscreen. */
    public StandardGSYVideoPlayer getCurrentPlayer() { return this; }

    /** Landscape enters fullscreen, portrait leaves it. */
    public void onConfigurationChanged(Activity activity, Configuration config, OrientationUtils orientationUtils,
            boolean hideActionBar, boolean hideStatusBar) {
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            startWindowFullscreen(activity, hideActionBar, hideStatusBar);
        } else {
            GSYVideoManager.backFromWindowFull(activity);
        }
    }

    /** Also ends the mute (kept across MediaPlayers, as on a replay) and forgets the fullscreen activity. */
    public void release() {
        stop();
        GSYVideoManager.instance().setNeedMute(false);
        GSYVideoManager.instance().setFullActivity(null);
    }

    private void stop() {
        handler.removeCallbacks(tick);
        if (mp != null) {
            GSYVideoManager.instance().setMediaPlayer(null);
            mp.release();
            mp = null;
        }
        state = IDLE;
    }
}
