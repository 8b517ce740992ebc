/*
 * Robolectric tests for the reading and video screens: the novel list, detail, reader and
 * listening; the drama lists and details; the device video list; and the video player with its
 * menu. Screens are reached by tapping through and launching the Intent that was started. The main
 * looper is idled or advanced by hand to finish async work and to move playback time. Results are
 * read back from the views, toasts, clipboard and the data store. Network failure is simulated for
 * a single step by pointing the default ProxySelector at localhost port 1 and restoring it in
 * finally. The nested Videos provider is registered under MediaStore.AUTHORITY and answers queries
 * from a static row list that each test sets just before registering it.
 */
package com.selmero.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class MediaTest extends AppTest {
    /**
     * The URL the player tests load, and the one the drama detail must start for 高清线路 and 第3集.
     */
    private static final String VIDEO = "https://api.streamhub.example/media/d101-2-3.mp4";

    /** Job 6: novel list with category chips and search, detail, reader, progress kept. */
    @Test public void novels() {
        NovelActivity list = novelList();
        assertTrue(texts(list).contains("本周精选\n星河旅人\n"));
        tap(list, "都市");
        waitFor(() -> texts(list).contains("晚风与咖啡") && !texts(list).contains("星河旅人"));
        search(list, "咖啡");
        waitFor(() -> texts(list).contains("晚风与咖啡") && !texts(list).contains("城南旧事新编"));
        tap(list, "晚风与咖啡");
        Intent detailIntent = started();
        // The detail is built through a controller rather than start so the test can pause it
        // while the reader runs and resume it afterwards. This checks that the detail refreshes
        // its continue-reading label on resume.
        ActivityController<NovelDetailActivity> shown = Robolectric.buildActivity(NovelDetailActivity.class, detailIntent).setup();
        NovelDetailActivity detail = shown.get();
        waitFor(() -> texts(detail).contains("常客"));
        assertTrue(texts(detail).contains("开始阅读"));
        tap(detail, "第一杯咖啡");
        shown.pause();
        NovelReaderActivity reader = start(NovelReaderActivity.class, started());
        waitFor(() -> texts(reader).contains("这是《晚风与咖啡》第2章“第一杯咖啡”的正文"));
        tap(reader, "下一章");
        waitFor(() -> texts(reader).contains("这是《晚风与咖啡》第3章“常客”的正文"));
        // Moving to chapter 3 in the reader saved progress 3 for the opened novel, which is stored
        // under id 4.
        assertEquals(3, data.getNovelProgress(4));
        shown.resume();
        // The resumed detail must show the saved chapter, with 续 marking the chapter in progress.
        assertTrue(texts(detail).contains("继续阅读（第3章）") && texts(detail).contains("续\n常客\n"));
        // A fresh detail built from the same Intent must read the same progress back from storage.
        NovelDetailActivity again = start(NovelDetailActivity.class, detailIntent);
        waitFor(() -> texts(again).contains("继续阅读（第3章）"));
        assertTrue(texts(again).contains("续\n常客\n"));
    }

    /** Job 6: chapters show 60 at a time and the last batch ends at the last chapter. */
    @Test public void chapterBatches() {
        // This novel has 61 chapters: the first batch stops at 第60回, and the button counts the one
        // left.
        Intent i = new Intent(app, NovelDetailActivity.class).putExtra("id", 5).putExtra("title", "长河纪年");
        NovelDetailActivity d = start(NovelDetailActivity.class, i);
        waitFor(() -> texts(d).contains("第60回"));
        assertFalse(texts(d).contains("第61回"));
        tap(d, "加载更多（还剩1章）");
        // The last batch ends at 第61回 and the load-more button is gone.
        assertTrue(texts(d).contains("第60回\n第61回\n"));
        assertFalse(texts(d).contains("加载更多"));
    }

    /** Job 6: the reader stops at the first and last chapter; font size, night mode and copy. */
    @Test public void readerEndsAndTools() throws Exception {
        NovelReaderActivity r = start(NovelReaderActivity.class, readerIntent(2, 1, false));
        waitFor(() -> texts(r).contains("剑起青云·第1章 山门"));
        // At chapter 1, 上一章 stays on chapter 1.
        tap(r, "上一章");
        assertTrue(texts(r).contains("剑起青云·第1章 山门"));
        NovelReaderActivity last = start(NovelReaderActivity.class, readerIntent(2, 3, false));
        waitFor(() -> texts(last).contains("全书完。"));
        // At the last chapter, 下一章 stays on the last chapter.
        tap(last, "下一章");
        assertTrue(texts(last).contains("全书完。"));
        // Five A+ taps must end at a saved size of 26, and 夜间 must save night as true in the same
        // JSON preference.
        for (int k = 0; k < 5; k++) tap(last, "A+");
        tap(last, "夜间");
        JSONObject pref = new JSONObject(data.getReaderPref());
        assertEquals(26, pref.getInt("fontSize"));
        assertTrue(pref.getBoolean("night"));
        // 翻译 copies the chapter: its short title, a blank line, then the body beginning with the
        // full heading.
        tap(last, "翻译");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = cm.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith("第3章 试炼\n\n剑起青云·第3章 试炼\n"));
        NovelReaderActivity reopened = start(NovelReaderActivity.class, readerIntent(2, 3, false));
        waitFor(() -> texts(reopened).contains("全书完。"));
        // The saved size is in sp and getTextSize returns pixels, so the expected value is 26
        // times scaledDensity. The body paragraph is found by its two leading ideographic spaces.
        assertEquals(26f * app.getResources().getDisplayMetrics().scaledDensity, find(reopened, "　　全书完。").getTextSize(), 0.01f);
        // The night toggle shows 白天 after reopening, so night mode was restored from the
        // preference.
        find(reopened, "白天");
    }

    /** Job 6: 听书 speaks each chapter with the device engine (a speed tap while it starts skips nothing) and goes on to the end of the book. */
    @Test public void listenWithDeviceSpeech() {
        // Marks Chinese as available to the shadow engine so that the device speech path is taken.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        NovelReaderActivity r = start(NovelReaderActivity.class, readerIntent(2, 1, true));
        waitFor(() -> texts(r).contains("听书中"));
        // The speed is tapped before onInit below, while the engine is still starting; no chapter
        // may be skipped because of it.
        tap(r, "1.0x");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test fires the init callback itself, so it decides exactly when the engine becomes
        // ready.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        waitFor(() -> "全书已读完".equals(ShadowToast.getTextOfLatestToast()));
        List<String> spoken = tts.getSpokenTextList();
        // Chapters 1 to 3 are each spoken once; reading stops at the last chapter and saves
        // progress 3.
        assertEquals(3, spoken.size());
        assertTrue(spoken.get(0).startsWith("剑起青云·第1章 山门山野少年"));
        assertTrue(spoken.get(2).startsWith("剑起青云·第3章 试炼"));
        assertTrue(texts(r).contains("\n听书\n"));
        assertEquals(3, data.getNovelProgress(2));
    }

    /** Job 6: when the device engine fails to start, 听书 plays online speech chunk after chunk. */
    @Test public void listenFallsBackToOnlineSpeech() {
        File audio = new File(app.getCacheDir(), "novel_tts.mp3");
        // The online audio is written to this cache file. Registering it with a 3000 ms duration
        // lets the shadow player prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the screen creates, so that successive chunks can be told
        // apart.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        NovelReaderActivity r = start(NovelReaderActivity.class, readerIntent(2, 1, false));
        waitFor(() -> texts(r).contains("剑起青云·第1章 山门"));
        tap(r, "听书");
        // An init error sends 听书 to the online speech path.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        waitFor(() -> players.size() == 1 && players.get(0).isPlaying());
        assertEquals("已启用在线语音朗读", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(r).contains("在线"));
        assertTrue(audio.length() > 44);
        // Advancing the clock by the registered 3 seconds ends the first chunk, and the next
        // player must start on chapter 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> players.size() == 2 && players.get(1).isPlaying());
        assertTrue(texts(r).contains("剑起青云·第2章 木剑"));
    }

    /** Job 7: the home 影视 shortcut opens DramaActivity: load more, chips, search, open a title. */
    @Test public void dramaScreen() {
        data.setToggle("privacyAgreed", true);
        HomeActivity home = start(HomeActivity.class);
        // The trailing newline matches the shortcut label as a whole line.
        waitFor(() -> texts(home).contains("短剧\n"));
        tap(home, "短剧");
        DramaActivity a = start(DramaActivity.class, started());
        waitFor(() -> texts(a).contains("加载更多"));
        // The first page ends at 山河纪行 14; the next page adds 15 and the list then ends with 没有更多了.
        assertTrue(texts(a).contains("山河纪行 14\n"));
        assertFalse(texts(a).contains("山河纪行 15\n"));
        tap(a, "加载更多");
        waitFor(() -> texts(a).contains("山河纪行 15\n没有更多了\n"));
        tap(a, "电视剧");
        waitFor(() -> texts(a).contains("海边的便利店") && !texts(a).contains("山河纪行"));
        assertTrue(texts(a).contains("长街夜话"));
        search(a, "便利店");
        waitFor(() -> texts(a).contains("海边的便利店") && !texts(a).contains("长街夜话"));
        tap(a, "海边的便利店");
        Intent i = started();
        assertEquals(DramaDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("d202", i.getStringExtra("id"));
    }

    /** Jobs 6 and 7: a chip tapped while the last one's list is still loading shows its own list. */
    @Test public void chipTappedWhileLoadingShowsItsOwnList() {
        DramaActivity a = start(DramaActivity.class);
        waitFor(() -> texts(a).contains("加载更多"));
        // Two chips are clicked without waiting; only the last one, 纪录片, may decide what is shown.
        // The novel chips below repeat this with 都市 then 历史.
        find(a, "电视剧").performClick();
        find(a, "纪录片").performClick();
        waitFor(() -> texts(a).contains("山河纪行 1\n"));
        assertFalse(texts(a).contains("长街夜话"));
        NovelActivity list = novelList();
        find(list, "都市").performClick();
        find(list, "历史").performClick();
        waitFor(() -> texts(list).contains("长河纪年"));
        assertFalse(texts(list).contains("晚风与咖啡"));
    }

    /** Jobs 6 and 7: after a network failure, 加载更多 and the reader's 重新加载 ask for what failed. */
    @Test public void retriesAskForWhatFailed() {
        DramaActivity a = start(DramaActivity.class);
        waitFor(() -> texts(a).contains("加载更多"));
        // The first load-more fails offline. Tapping again once online must ask for the same page,
        // which holds 山河纪行 15.
        offline(() -> tap(a, "加载更多"), () -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
        tap(a, "加载更多");
        waitFor(() -> texts(a).contains("没有更多了"));
        assertTrue(texts(a).contains("山河纪行 15\n"));
        NovelReaderActivity r = start(NovelReaderActivity.class, readerIntent(2, 2, false));
        waitFor(() -> texts(r).contains("剑起青云·第2章 木剑"));
        // The next chapter fails offline and the reader shows the error with 重新加载, which must
        // fetch chapter 3 again.
        offline(() -> tap(r, "下一章"), () -> texts(r).contains("网络连接失败"));
        tap(r, "重新加载");
        waitFor(() -> texts(r).contains("全书完。"));
    }

    /** Job 7: the 短剧 tab lists short dramas; the detail's line and episode play through DramaApi.playUrl. */
    @Test public void shortDramaToPlayer() {
        ShortDramaActivity s = start(ShortDramaActivity.class);
        waitFor(() -> texts(s).contains("逆袭外卖小哥"));
        assertFalse(texts(s).contains("长街夜话"));
        tap(s, "闪婚总裁的秘密");
        DramaDetailActivity d = start(DramaDetailActivity.class, started());
        waitFor(() -> texts(d).contains("第12集"));
        assertTrue(texts(d).contains("播放线路\n极速线路\n高清线路\n"));
        tap(d, "高清线路");
        tap(d, "第3集");
        Intent[] play = new Intent[1];
        // The assignment inside the condition keeps the Intent as soon as started() returns one.
        waitFor(() -> (play[0] = started()) != null);
        assertEquals(VideoPlayerActivity.class.getName(), play[0].getComponent().getClassName());
        assertEquals(VIDEO, play[0].getStringExtra("url"));
        assertEquals("闪婚总裁的秘密 第3集", play[0].getStringExtra("title"));
    }

    /** Jobs 6 and 7: an error reply shows the server's message. */
    @Test public void errorRepliesShowTheirMessage() {
        DramaDetailActivity d = start(DramaDetailActivity.class, new Intent(app, DramaDetailActivity.class).putExtra("id", "d999").putExtra("title", "旧片"));
        waitFor(() -> texts(d).contains("影片不存在"));
        NovelDetailActivity n = start(NovelDetailActivity.class, new Intent(app, NovelDetailActivity.class).putExtra("id", 99));
        // An error reply shows the server's message followed by the reload button.
        waitFor(() -> texts(n).contains("小说不存在\n重新加载"));
        NovelReaderActivity r = start(NovelReaderActivity.class, readerIntent(2, 9, false));
        waitFor(() -> texts(r).contains("章节不存在\n重新加载"));
    }

    /** Job 8: the player tab lists the device's videos from MediaStore and plays them. */
    @Test public void localVideos() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        // Worked values for the assertions below: 3725000 ms is 3725 s, shown as 1:02:05; 5767168
        // bytes is 5.5 MiB, shown as 5 MB; 65000 ms is 1:05; 1048576 bytes is 1 MB.
        Videos.rows = List.of(video(7, "旅行.mp4", 3725000, 5767168), video(3, "猫.mp4", 65000, 1048576));
        // Registered after rows is set, because query reads the static list.
        Robolectric.setupContentProvider(Videos.class, MediaStore.AUTHORITY);
        LocalVideoActivity a = start(LocalVideoActivity.class);
        waitFor(() -> texts(a).contains("猫.mp4"));
        assertTrue(texts(a).contains("旅行.mp4\n1:02:05 · 5 MB\n"));
        assertTrue(texts(a).contains("猫.mp4\n1:05 · 1 MB\n"));
        assertTrue(texts(a).contains("共 2 个"));
        tap(a, "旅行.mp4");
        // The play URL is the external video content URI ending in the row's _ID.
        assertEquals("content://media/external/video/media/7", started().getStringExtra("url"));
        tap(a, "猫.mp4");
        Intent i = started();
        assertEquals(VideoPlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("content://media/external/video/media/3", i.getStringExtra("url"));
        assertEquals("猫.mp4", i.getStringExtra("title"));
    }

    /** Job 8: without the media permission the tab asks for it, shows the no-permission state, then lists after a grant. */
    @Test public void localVideosWithoutPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        Videos.rows = List.of(video(3, "猫.mp4", 65000, 1048576));
        Robolectric.setupContentProvider(Videos.class, MediaStore.AUTHORITY);
        LocalVideoActivity a = start(LocalVideoActivity.class);
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.READ_MEDIA_VIDEO), Arrays.asList(req.requestedPermissions));
        // The test answers the permission request with a denial, as the system would.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(texts(a).contains("没有读取视频权限"));
        assertFalse(texts(a).contains("猫.mp4"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        // After the grant, the refresh button must list the video without another permission
        // dialog result.
        tap(a, "刷新视频列表");
        waitFor(() -> texts(a).contains("猫.mp4\n1:05 · 1 MB\n"));
    }

    /** Job 9: the player plays the URL from the saved position and saves the progress while playing. */
    @Test public void videoPlayer() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Playback starts from the saved 30000 ms, so 6 s of play saves 36000.
        data.savePlaybackProgress(VIDEO, 30000);
        VideoPlayerActivity p = start(VideoPlayerActivity.class, playIntent(VIDEO));
        assertTrue(texts(p).contains("闪婚总裁的秘密 第3集"));
        play(6);
        assertEquals(36000, data.getPlaybackProgress(VIDEO));
    }

    /** Job 9: the player menu: pause/resume, ±10 s, replay, speed, mute, fullscreen, copy, share, browser. */
    @Test public void videoPlayerMenu() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(600000, 0));
        VideoPlayerActivity p = start(VideoPlayerActivity.class, playIntent(VIDEO));
        // Progress after each step: 5 s of play saves 5000; while paused, 10 s adds nothing; +10 s
        // then 1 s of play gives about 16000; -10 s then 1 s gives about 7000; replay resets to 0,
        // and 5 s of play gives 5000 again.
        play(5);
        assertEquals(5000, data.getPlaybackProgress(VIDEO));
        menu(p, "暂停播放");
        play(10);
        menu(p, "继续播放");
        menu(p, "快进 10 秒");
        play(1);
        assertEquals(16000, data.getPlaybackProgress(VIDEO), 100);
        menu(p, "快退 10 秒");
        play(1);
        assertEquals(7000, data.getPlaybackProgress(VIDEO), 100);
        menu(p, "重新播放");
        assertEquals(0, data.getPlaybackProgress(VIDEO));
        play(5);
        assertEquals(5000, data.getPlaybackProgress(VIDEO));
        menu(p, "播放速度（1.0x）");
        pick(ShadowAlertDialog.getLatestAlertDialog(), "1.5 倍速");
        assertEquals("已切换为 1.5x", ShadowToast.getTextOfLatestToast());
        menu(p, "静音");
        assertEquals("已静音", ShadowToast.getTextOfLatestToast());
        menu(p, "横屏全屏");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
        // Back in landscape only returns to portrait; it does not close the player.
        p.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p.getRequestedOrientation());
        assertFalse(p.isFinishing());
        menu(p, "复制链接");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(VIDEO, cm.getPrimaryClip().getItemAt(0).getText().toString());
        menu(p, "分享链接");
        // The share chooser wraps the send Intent in EXTRA_INTENT, which carries the URL as its
        // text.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(VIDEO, share.getStringExtra(Intent.EXTRA_TEXT));
        menu(p, "用系统浏览器打开");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(VIDEO, view.getDataString());
        tap(p, "菜单");
        List<CharSequence> items = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // The menu labels follow the current state: the chosen 1.5x speed, and 取消静音 once muted.
        assertTrue(items.contains("播放速度（1.5x）") && items.contains("取消静音"));
    }

    /** Jobs 6-9: empty input on each screen: blank searches list everything, no videos, empty play URL. */
    @Test public void emptyInputs() {
        NovelActivity novels = novelList();
        search(novels, "咖啡");
        waitFor(() -> texts(novels).contains("晚风与咖啡") && !texts(novels).contains("星河旅人"));
        // A whitespace-only search lists everything again.
        search(novels, "  ");
        waitFor(() -> texts(novels).contains("星河旅人"));
        DramaActivity dramas = start(DramaActivity.class);
        waitFor(() -> texts(dramas).contains("加载更多"));
        search(dramas, "便利店");
        waitFor(() -> texts(dramas).contains("海边的便利店") && !texts(dramas).contains("长街夜话"));
        search(dramas, " ");
        waitFor(() -> texts(dramas).contains("长街夜话"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        Videos.rows = List.of();
        Robolectric.setupContentProvider(Videos.class, MediaStore.AUTHORITY);
        LocalVideoActivity local = start(LocalVideoActivity.class);
        waitFor(() -> texts(local).contains("刷新视频列表"));
        // Tapping the empty state shows a toast and starts nothing.
        tap(local, "还没有可播放的视频");
        assertEquals("还没有可播放的视频", ShadowToast.getTextOfLatestToast());
        assertNull(started());
        // An empty play URL finishes the player at once with a toast.
        VideoPlayerActivity p = start(VideoPlayerActivity.class, new Intent(app, VideoPlayerActivity.class).putExtra("url", "").putExtra("title", "x"));
        assertTrue(p.isFinishing());
        assertEquals("播放地址为空", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the novel list through Home's 阅读 shortcut. That shortcut is expected only after the
     * config is cached and the userNovel toggle is set, so Home is paused and resumed to pick up
     * the toggle before the tap.
     */
    private NovelActivity novelList() {
        data.setToggle("privacyAgreed", true);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> ConfigService.loadCached(app) != null);
        data.setToggle("userNovel", true);
        home.pause().resume();
        tap(home.get(), "阅读");
        NovelActivity list = start(NovelActivity.class, started());
        waitFor(() -> texts(list).contains("晚风与咖啡"));
        return list;
    }

    /**
     * Fills the first EditText and fires the IME search action the way the keyboard would. It then
     * idles the main looper so that handlers queued by the search run.
     */
    private static void search(Activity a, String keyword) {
        EditText input = views(a.getWindow().getDecorView(), EditText.class).get(0);
        input.setText(keyword);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs step while the default ProxySelector sends every connection to localhost port 1, so
     * requests that use it fail. It waits until failed holds, and always restores the previous
     * selector because the default is process-wide.
     */
    private static void offline(Runnable step, BooleanSupplier failed) {
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("localhost", 1)));
        try {
            step.run();
            waitFor(failed);
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    private Intent readerIntent(int id, int no, boolean autoPlay) {
        return new Intent(app, NovelReaderActivity.class).putExtra("id", id).putExtra("no", no).putExtra("title", "剑起青云").putExtra("autoPlay", autoPlay);
    }

    private Intent playIntent(String url) {
        return new Intent(app, VideoPlayerActivity.class).putExtra("url", url).putExtra("title", "闪婚总裁的秘密 第3集");
    }

    /**
     * Advances the main looper clock, which moves the shadow player's position and runs the
     * screen's timed progress saves.
     */
    private static void play(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void menu(Activity a, String item) {
        tap(a, "菜单");
        pick(ShadowAlertDialog.getLatestAlertDialog(), item);
    }

    /**
     * Clicks the dialog item whose text equals item. The test fails with that text as its message
     * if the item is absent.
     */
    private static void pick(AlertDialog d, String item) {
        int i = Arrays.asList(shadowOf(d).getItems()).indexOf(item);
        assertTrue(item, i >= 0);
        shadowOf(d).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One row of the video library, keyed by the MediaStore column names the screen asks for.
     */
    private static Map<String, Object> video(long id, String name, long durationMs, long size) {
        return Map.of(MediaStore.Video.Media._ID, id, MediaStore.Video.Media.DISPLAY_NAME, name,
                MediaStore.Video.Media.DURATION, durationMs, MediaStore.Video.Media.SIZE, size);
    }

    /** The device's video library as MediaStore answers it: the asked columns of each row, newest first. */
    public static class Videos extends ContentProvider {
        /**
         * Static because Robolectric instantiates the provider itself; tests assign it before
         * registering.
         */
        static List<Map<String, Object>> rows = List.of();

        /**
         * Builds a cursor holding only the requested columns, with rows in list order. Selection,
         * arguments and sort order are not applied, and a column missing from a row is added as
         * null.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (Map<String, Object> row : rows) {
                MatrixCursor.RowBuilder b = c.newRow();
                for (String column : projection) b.add(row.get(column));
            }
            return c;
        }

        /**
         * Only query is exercised; the other operations return empty results and change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
