/*
 * Full-screen in-app video player built on GSYVideoPlayer. onCreate needs a non-empty url extra.
 * buildUi then puts a StandardGSYVideoPlayer and a 菜单 button in a black FrameLayout, has the
 * player seek to the position saved for that url and starts playback. The position is written back
 * to the data store while playing, on pause and on destroy, and cleared when playback completes or
 * replay is chosen. isPlay, set once onPrepared fires, gates resume and configuration handling,
 * and the menu dispatches to small helpers that act on player and GSYVideoManager.
 */
package com.selmero.browser;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/** 应用内沉浸播放器：GSYVideoPlayer + OrientationUtils 全屏 + 右上角按钮打开选项菜单。 */
public class VideoPlayerActivity extends BaseActivity {
    private StandardGSYVideoPlayer player;
    private OrientationUtils orientationUtils;
    /**
     * Also the key under which playback progress is saved and cleared.
     */
    private String url = "";
    /**
     * Position in ms of the last periodic save; the progress listener compares against it to
     * throttle writes.
     */
    private long lastSaved = 0;
    /**
     * False until onPrepared fires, so onResume and onConfigurationChanged leave an unprepared
     * player alone.
     */
    private boolean isPlay = false;
    private TextView menuBtn;
    /**
     * Current rate, kept so the menu can show it; starts at normal speed.
     */
    private float playSpeed = 1.0f;
    private boolean muted = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 黑色状态栏
        Ui.statusBar(this, Color.BLACK, false);
        url = extra("url");
        // Leaves before buildUi runs, so player stays null; onPause, onResume and onDestroy check
        // for that.
        if (url.isEmpty()) { Ui.toast(this, "播放地址为空"); finish(); return; }
        buildUi(extra("title"));
    }

    private void buildUi(String title) {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        player = new StandardGSYVideoPlayer(this);
        root.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);

        // 右上角菜单按钮
        menuBtn = Ui.tv(this, "菜单", 12, Color.WHITE);
        menuBtn.setBackground(Ui.round(0x99000000, 16, this));
        menuBtn.setPadding(Ui.dp(this, 10), Ui.dp(this, 5), Ui.dp(this, 10), Ui.dp(this, 5));
        menuBtn.setOnClickListener(v -> showMenu());
        FrameLayout.LayoutParams menuLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        menuLp.gravity = Gravity.TOP | Gravity.END;
        menuLp.setMargins(0, Ui.dp(this, 18), Ui.dp(this, 14), 0);
        root.addView(menuBtn, menuLp);

        // 关闭自动旋转，仅在点击全屏时切换方向
        orientationUtils = new OrientationUtils(this, player);
        // Sensor rotation is off, so orientation changes only through resolveByClick in
        // enterFullscreen.
        orientationUtils.setEnable(false);

        player.getBackButton().setOnClickListener(v -> onBackPressed());
        player.getTitleTextView().setText(title.isEmpty() ? "播放中" : title);
        // 全屏按钮（GSY 原生）
        player.getFullscreenButton().setOnClickListener(v -> enterFullscreen());

        // Saved position for this url, passed to setSeekOnStart so playback resumes where it
        // stopped.
        int saved = data.getPlaybackProgress(url);
        new GSYVideoOptionBuilder()
                .setUrl(url)
                .setCacheWithPlay(false)
                .setVideoTitle(title.isEmpty() ? "播放中" : title)
                .setSeekOnStart(saved)
                .setIsTouchWiget(true)
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setAutoFullWithSize(true)
                .setShowFullAnimation(false)
                .setNeedLockFull(true)
                .setVideoAllCallBack(new GSYSampleCallBack() {
                    @Override public void onPrepared(String u, Object... o) {
                        super.onPrepared(u, o);
                        isPlay = true;
                    }
                    @Override public void onAutoComplete(String u, Object... o) {
                        super.onAutoComplete(u, o);
                        // 播放完毕清除断点
                        data.clearPlaybackProgress(url);
                    }
                    @Override public void onPlayError(String u, Object... o) {
                        super.onPlayError(u, o);
                        Ui.toast(VideoPlayerActivity.this, "视频播放失败，可能不支持该格式");
                    }
                })
                .setGSYVideoProgressListener((progress, secProgress, curPosition, duration) -> {
                    // Throttles writes to one per 5000 ms of movement. With lastSaved 0, position
                    // 4800 saves nothing, 5200 saves and becomes lastSaved, and the next save
                    // comes at 10200 or later. Because the difference is absolute, seeking back 5
                    // s or more also triggers a save.
                    if (curPosition > 0 && Math.abs(curPosition - lastSaved) >= 5000) {
                        lastSaved = curPosition;
                        data.savePlaybackProgress(url, (int) curPosition);
                    }
                })
                .build(player);

        player.startPlayLogic();
    }

    // ── 播放器菜单 ────────────────────────────────
    private void showMenu() {
        if (player == null) return;
        // Read when the menu opens, so the first label reflects the state at that moment.
        boolean playing = GSYVideoManager.instance().isPlaying();
        String[] items = {
                playing ? "暂停播放" : "继续播放",
                "快退 10 秒",
                "快进 10 秒",
                "播放速度（" + speedLabel(playSpeed) + "）",
                muted ? "取消静音" : "静音",
                "横屏全屏",
                "重新播放",
                "复制链接",
                "分享链接",
                "用系统浏览器打开"
        };
        new AlertDialog.Builder(this)
                .setTitle("播放器菜单")
                .setItems(items, (d, w) -> {
                    // Cases follow the order of items; inserting or moving a label needs the same
                    // change here.
                    switch (w) {
                        case 0: togglePlay(); break;
                        case 1: seekBy(-10_000); break;
                        case 2: seekBy(10_000); break;
                        case 3: showSpeedDialog(); break;
                        case 4: toggleMute(); break;
                        case 5: enterFullscreen(); break;
                        case 6: replay(); break;
                        case 7: copyUrl(); break;
                        case 8: shareUrl(); break;
                        case 9: openInBrowser(); break;
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void togglePlay() {
        if (GSYVideoManager.instance().isPlaying()) player.onVideoPause();
        else player.onVideoResume(false);
    }

    private void seekBy(long deltaMs) {
        // Only the lower end is clamped: 7000 ms minus 10000 gives -3000, which becomes 0; no
        // upper clamp is applied.
        long target = player.getCurrentPositionWhenPlaying() + deltaMs;
        if (target < 0) target = 0;
        player.seekTo(target);
    }

    private void toggleMute() {
        muted = !muted;
        // Mute is applied on the shared GSYVideoManager instance; the muted field only tracks the
        // state for labels and toasts.
        GSYVideoManager.instance().setNeedMute(muted);
        Ui.toast(this, muted ? "已静音" : "已取消静音");
    }

    private void enterFullscreen() {
        // Orientation is switched first, then the player moves into its full-screen window.
        if (orientationUtils != null) orientationUtils.resolveByClick();
        player.startWindowFullscreen(this, true, true);
    }

    private void showSpeedDialog() {
        String[] labels = {"0.5 倍速", "0.75 倍速", "1.0 倍速（正常）", "1.25 倍速", "1.5 倍速", "2.0 倍速"};
        new AlertDialog.Builder(this)
                .setTitle("播放速度")
                .setItems(labels, (d, w) -> {
                    // Indexes line up with labels, so position w picks the rate the user tapped.
                    float[] speeds = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
                    playSpeed = speeds[w];
                    player.setSpeed(playSpeed);
                    Ui.toast(this, "已切换为 " + speedLabel(playSpeed));
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 1.0 is special-cased to keep its decimal; other whole rates drop it and fractions keep it:
     * 2.0 gives "2x", 1.5 gives "1.5x", 0.75 gives "0.75x".
     */
    private String speedLabel(float s) {
        if (s == 1.0f) return "1.0x";
        return (s == Math.round(s) ? String.valueOf((int) s) : String.valueOf(s)) + "x";
    }

    private void copyUrl() {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("视频链接", url));
        Ui.toast(this, "链接已复制");
    }

    private void shareUrl() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(intent, "分享视频链接"));
    }

    private void openInBrowser() {
        try {
            // Any failure to start the view intent, such as no matching app, is turned into a
            // toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Ui.toast(this, "未找到可用的浏览器");
        }
    }

    private void replay() {
        // Clears saved progress and resets lastSaved so the throttle restarts from zero along with
        // playback.
        data.clearPlaybackProgress(url);
        lastSaved = 0;
        player.seekTo(0);
        player.startPlayLogic();
    }

    @Override public void onBackPressed() {
        if (orientationUtils != null) orientationUtils.backToProtVideo();
        // Returns early when GSY handled the press by leaving full-screen, so the activity closes
        // only from the normal view.
        if (GSYVideoManager.backFromWindowFull(this)) return;
        super.onBackPressed();
    }

    @Override protected void onPause() {
        super.onPause();
        if (player != null) {
            // The position is saved only when positive, and playback is paused after that.
            long pos = player.getCurrentPositionWhenPlaying();
            if (pos > 0) data.savePlaybackProgress(url, (int) pos);
            player.onVideoPause();
            if (orientationUtils != null) orientationUtils.setIsPause(true);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (player != null && isPlay) {
            // Only a prepared video is resumed, and the orientation helper is told that playback
            // is no longer paused.
            player.getCurrentPlayer().onVideoResume(false);
            if (orientationUtils != null) orientationUtils.setIsPause(false);
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (player != null && isPlay) {
            // Passed to GSY only after preparation, together with orientationUtils, so it can
            // adjust to the new configuration.
            player.onConfigurationChanged(this, newConfig, orientationUtils, true, true);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // The final position is saved before release frees the player; unlike onPause, there
            // is no positive-position check here.
            if (isPlay) data.savePlaybackProgress(url, (int) player.getCurrentPositionWhenPlaying());
            player.release();
        }
        // Released separately from the player, so this runs even when player was never built.
        if (orientationUtils != null) orientationUtils.releaseListener();
    }
}
