/*
 * Robolectric tests of the home screen and the screens reached from it: privacy consent, config
 * loading from the server, the cache or defaults, shortcut and search routing, the video feed, the
 * bottom tab bar, Mine, Settings and read mode. Tests start activities, tap by visible text and
 * wait for screen text. They then check each started intent with next, which fails unless the
 * intent targets the expected class. Network answers are shaped per block: respond gives a handler
 * each request, and offline makes HTTPS sockets fail. Stored toggles, SharedPreferences, the
 * default SSL factory and the security manager are shared state, and the last two are swapped back
 * in finally blocks.
 */
package com.selmero.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SecureCacheResponse;
import java.net.Socket;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

    /** Job 1: privacy agree remembered, server config, product strip and 每日推荐, 刷一刷 with 换一批 and play, scan. */
    @Test public void home() {
        CountDownLatch dailyShown = new CountDownLatch(1);
        // The handler holds only the config host's request until the latch opens and returns null
        // for every request. So the product strip must render while the config is still pending,
        // and releasing the latch lets the 每日推荐 block arrive.
        respond(uri -> { if (uri.getHost().equals("web.browser-config.example")) await(dailyShown); return null; }, () -> {
            HomeActivity first = start(HomeActivity.class);
            waitFor(() -> texts(first).contains("每日坚果 混合果仁 30 袋装"));
            dailyShown.countDown();
            waitFor(() -> texts(first).contains("每日推荐\n今天的好物与好文\n"));
            tap(first, "同意并继续");
        });
        // Agreeing inside the first run stores the toggle, so the next start shows no dialog.
        assertTrue(data.getToggle("privacyAgreed", false));
        HomeActivity home = start(HomeActivity.class);
        assertFalse(texts(home).contains("同意并继续"));
        waitFor(() -> texts(home).contains("天气") && texts(home).contains("每日坚果 混合果仁 30 袋装")
                && texts(home).contains("机械键盘 87 键 热插拔") && texts(home).contains("换一批"));
        // This is the server's shortcut order; the offline defaults order the row differently, as
        // the config test shows.
        assertTrue(texts(home).contains("附近\n商城\n好物\n短剧\n抢票\n天气\n"));
        tap(home, "机械键盘 87 键 热插拔");
        // Each strip item carries its own id and platform into the detail screen.
        Intent p = next(ProductDetailActivity.class);
        assertEquals("jd2002", p.getStringExtra("itemId"));
        assertEquals("jd", p.getStringExtra("platform"));
        tap(home, "每日坚果 混合果仁 30 袋装");
        assertEquals("tb1005", next(ProductDetailActivity.class).getStringExtra("itemId"));
        assertTrue(texts(home).contains("三分钟学会手冲咖啡\n豆子研究所\n12.6万播放"));
        assertTrue(texts(home).contains("00:58\n匿名上传\n匿名上传\n1200播放"));
        // Snapshot of the whole screen text, compared after the loop, so page 1 must come back
        // with the same items in the same order.
        String page1 = texts(home);
        tap(home, "换一批");
        waitFor(() -> texts(home).contains("露营咖啡怎么煮"));
        // Online, a feed video opens the player with the feed's media url; the offline test gets
        // the source page in the browser instead.
        tap(home, "露营咖啡怎么煮");
        Intent v = next(VideoPlayerActivity.class);
        assertEquals("https://web.example/media/BV1Qq411w0e0.mp4", v.getStringExtra("url"));
        assertEquals("露营咖啡怎么煮", v.getStringExtra("title"));
        // The feed never runs dry: taps 2 to 6 each bring a new batch, and the sixth is page 1 again.
        for (int n = 2; n <= 6; n++) {
            String before = texts(home);
            tap(home, "换一批");
            // The wait needs changed text and the button back, so a reload that leaves the screen
            // as it was would hang here.
            waitFor(() -> !texts(home).equals(before) && texts(home).contains("换一批"));
        }
        assertEquals(page1, texts(home));
        ((ViewGroup) search(home).getParent().getParent()).getChildAt(1).performClick();
        next(ScanActivity.class);
    }

    /** Job 1: refusing the privacy policy closes the task and exits the process. */
    @Test public void privacyRefuseEndsApp() {
        HomeActivity home = start(HomeActivity.class);
        // The status starts at -1, so the final check proves exit was reached with status 0.
        int[] status = {-1};
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allows every other check, including the call in finally that restores the old
            // manager.
            @Override public void checkPermission(Permission perm) { }
            // Records the status and throws, so the test JVM keeps running; the catch below
            // expects this throw.
            @Override public void checkExit(int s) { status[0] = s; throw new SecurityException("exit"); }
        });
        try {
            tap(home, "不同意");
            // Reached only if tapping 不同意 never calls System.exit.
            fail("the app did not exit");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(old);
        }
        assertEquals(0, status[0]);
        assertTrue(home.isFinishing());
        assertFalse(data.getToggle("privacyAgreed", false));
    }

    /** Job 1: no cache and no server give the defaults (not cached); a cached config shows at once and the server's replaces it. */
    @Test public void configFromCacheThenServerElseDefaults() {
        data.setToggle("privacyAgreed", true);
        offline(() -> {
            HomeActivity a = start(HomeActivity.class);
            // With no cache and no server, the default shortcut row shows, ordered differently
            // from the server's.
            waitFor(() -> texts(a).contains("订房\n附近\n抢票\n商城\n好物\n外卖\n"));
        });
        // The defaults are not written to the cache.
        assertNull(ConfigService.loadCached(app));
        Models.BrowserConfig c = ConfigService.defaultConfig();
        c.version = 3;
        c.shortcuts.clear();
        // The single unique shortcut marks the cached copy on screen. The version is written both
        // inside the JSON and as its own preference.
        c.shortcuts.add(ConfigService.shortcut("缓存入口", "缓存", ""));
        app.getSharedPreferences("browser_config_store", 0).edit()
                .putString("browser_config_cache", ConfigService.toJson(c).toString()).putInt("browser_config_version", 3).commit();
        offline(() -> assertTrue(texts(start(HomeActivity.class)).contains("缓存入口")));
        HomeActivity b = start(HomeActivity.class);
        waitFor(() -> texts(b).contains("天气"));
        // Online, the server config replaces the cached one both on screen and in the cache; its
        // sixth shortcut, index 5, is 天气.
        assertFalse(texts(b).contains("缓存入口"));
        assertEquals("天气", ConfigService.loadCached(app).shortcuts.get(5).name);
    }

    /** Job 1: page shortcuts open their screens, a multi-site shortcut opens the browser with site chips, else a keyword search. */
    @Test public void shortcutsRouting() {
        HomeActivity home = agreedHome();
        tap(home, "附近");
        next(NearbyActivity.class);
        tap(home, "商城");
        next(ShoppingActivity.class);
        tap(home, "好物");
        next(HotGoodsActivity.class);
        tap(home, "短剧");
        next(DramaActivity.class);
        tap(home, "抢票");
        Intent i = next(BrowserActivity.class);
        // The url carries the keyword percent-encoded, while the keyword extra carries it as typed
        // for the site chips.
        assertEquals("https://m.maoyan.com/search?kw=%E7%94%B5%E5%BD%B1%E7%A5%A8", i.getStringExtra("url"));
        assertEquals("电影票", i.getStringExtra("keyword"));
        // Starting the browser with this same intent shows one chip per site.
        assertTrue(texts(start(BrowserActivity.class, i)).contains("猫眼\n淘票票\n大麦\n"));
        tap(home, "天气");
        i = next(BrowserActivity.class);
        assertEquals("https://m.baidu.com/s?word=%E4%BB%8A%E6%97%A5%E5%A4%A9%E6%B0%94", i.getStringExtra("url"));
        assertEquals("今日天气", i.getStringExtra("keyword"));
    }

    /** Job 1: the search box opens an address at its mobile URL and searches words with the default engine; 直达 shows the first column and custom sites. */
    @Test public void searchBoxAndDirectGrid() {
        Models.SiteItem mine = new Models.SiteItem();
        mine.name = "我的站";
        mine.url = "https://www.jd.com/phone";
        List<Models.SiteItem> custom = new ArrayList<>();
        custom.add(mine);
        data.saveCustomNavSites(custom);
        HomeActivity home = agreedHome();
        EditText box = search(home);
        box.setText("www.jd.com/phone");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // With no scheme, https is added and the www host becomes m; the box is emptied after each
        // submit.
        assertEquals("https://m.jd.com/phone", next(BrowserActivity.class).getStringExtra("url"));
        assertEquals("", box.getText().toString());
        box.setText("HTTP://www.bilibili.com/video/BV1x");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An upper-case scheme is kept as typed and only the host is rewritten.
        assertEquals("HTTP://m.bilibili.com/video/BV1x", next(BrowserActivity.class).getStringExtra("url"));
        box.setText(" 红烧肉 做法 ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent i = next(BrowserActivity.class);
        // The outer spaces are trimmed, and the inner space is encoded as %20, not +.
        assertEquals("https://m.baidu.com/s?word=%E7%BA%A2%E7%83%A7%E8%82%89%20%E5%81%9A%E6%B3%95", i.getStringExtra("url"));
        assertEquals("红烧肉 做法", i.getStringExtra("keyword"));
        assertFalse(texts(home).contains("网址收藏"));
        tap(home, "直达");
        // The grid stays hidden until 直达 is tapped. Then the first column shows, followed by the
        // saved custom site, and 淘宝 from another column stays out.
        assertTrue(texts(home).contains("网址收藏\n管理\n收起\nB站\n腾讯视频\n爱奇艺\n阅读指南\n我的站\n"));
        assertFalse(texts(home).contains("淘宝"));
        tap(home, "B站");
        assertEquals("https://m.bilibili.com", next(BrowserActivity.class).getStringExtra("url"));
        tap(home, "我的站");
        // The custom site, saved with a www host, also opens at its m host.
        assertEquals("https://m.jd.com/phone", next(BrowserActivity.class).getStringExtra("url"));
    }

    /** Job 1: 刷一刷 with no network opens the video in the browser and keeps the batch; an empty batch keeps the current one. */
    @Test public void videoFeedFallbacks() {
        HomeActivity home = agreedHome();
        waitFor(() -> texts(home).contains("换一批"));
        offline(() -> {
            tap(home, "三分钟学会手冲咖啡");
            // Offline, a video tap falls back to the browser at the source page instead of the
            // player.
            assertEquals("https://www.bilibili.com/video/BV1Aa411c7x1", next(BrowserActivity.class).getStringExtra("url"));
            tap(home, "换一批");
            waitFor(() -> texts(home).contains("换一批"));
            // A failed reload shows a toast and leaves the current batch on screen.
            assertEquals("换一批失败，请检查网络", ShadowToast.getTextOfLatestToast());
        });
        assertTrue(texts(home).contains("三分钟学会手冲咖啡"));
        tap(home, "换一批");
        waitFor(() -> texts(home).contains("露营咖啡怎么煮"));
        // Only the request for page 3, the one after page 2, gets the empty batch; the handler
        // returns null for every other request.
        respond(uri -> uri.toString().startsWith("https://web.example/api/v1/videos/feed?page=3&") ? EMPTY_BATCH : null, () -> {
            tap(home, "换一批");
            waitFor(() -> "这批还没有内容，稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        });
        // The page 2 batch stays after an empty answer.
        assertTrue(texts(home).contains("露营咖啡怎么煮"));
    }

    /** Job 1: 阅读 and 短剧 tabs need both a cached config that enables them and the user's switch. */
    @Test public void tabBarFollowsConfigAndSwitch() {
        data.setToggle("privacyAgreed", true);
        data.setToggle("userNovel", true);
        data.setToggle("userShortDrama", true);
        // Offline with no cache, the switches alone add neither tab.
        offline(() -> assertEquals("首页\n影视\n收藏\n播放器\n我的\n", tabs(start(HomeActivity.class))));
        Models.BrowserConfig c = ConfigService.defaultConfig();
        c.version = 99;
        // With novelEnabled off, 阅读 stays out even though its switch is on; the short-drama
        // setting, left as in the defaults, lets 短剧 in.
        c.novelEnabled = false;
        app.getSharedPreferences("browser_config_store", 0).edit()
                .putString("browser_config_cache", ConfigService.toJson(c).toString()).putInt("browser_config_version", 99).commit();
        HomeActivity home = start(HomeActivity.class);
        assertEquals("首页\n影视\n收藏\n短剧\n播放器\n我的\n", tabs(home));
        tap(home, "短剧");
        next(ShortDramaActivity.class);
    }

    /** Job 10: Mine from the tab bar shows the counts and opens every tool screen. */
    @Test public void mine() {
        data.addBookmark("京东", "https://m.jd.com");
        data.addBookmark("淘宝", "https://m.taobao.com");
        for (int i = 1; i <= 3; i++) data.addHistory("第" + i + "页", "https://web.example/pages/p" + i);
        HomeActivity home = agreedHome();
        tap(home, "我的");
        // The tab only starts Mine, so Mine is started again from that intent to read its screen.
        MineActivity m = start(MineActivity.class, next(MineActivity.class));
        assertTrue(texts(m).contains("书签\n已保存 2 个网址\n浏览历史\n最近 3 条记录\n"));
        // Each label must start exactly this screen, because next checks one started intent per
        // tap, in table order.
        Object[][] rows = {{"安全锁", VaultActivity.class}, {"书签", BookmarkActivity.class}, {"浏览历史", HistoryActivity.class},
            {"下载管理", DownloadActivity.class}, {"快递查询", PackageActivity.class}, {"网盘资源", NetDiskSearchActivity.class},
            {"本地视频", LocalVideoActivity.class}, {"关注公众号", FollowActivity.class}, {"数据备份", BackupActivity.class},
            {"设置", SettingsActivity.class}};
        for (Object[] r : rows) {
            tap(m, (String) r[0]);
            next((Class<?>) r[1]);
        }
        tap(m, "线上网站");
        assertEquals("https://forum.example/?mobile=yes", next(BrowserActivity.class).getStringExtra("url"));
    }

    /** Job 11: Settings from Mine; ad-block, 小说 and 短剧 switches take effect, caches and data are cleared, privacy link and about. */
    @Test public void settings() {
        data.setToggle("privacyAgreed", true);
        data.addBookmark("京东", "https://m.jd.com");
        // The home is built through a controller so the same instance can be paused and resumed
        // after the switches change.
        ActivityController<HomeActivity> hc = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = hc.get();
        // Waits until the server config is both cached and shown, so the later cache clear has
        // something to remove.
        waitFor(() -> ConfigService.loadCached(app) != null && texts(home).contains("天气"));
        tap(home, "我的");
        MineActivity m = start(MineActivity.class, next(MineActivity.class));
        tap(m, "设置");
        SettingsActivity s = start(SettingsActivity.class, next(SettingsActivity.class));
        String ad = "https://web.example/ads/banner.html", click = "https://ad.doubleclick.net/click?x";
        android.webkit.WebViewClient on = client(start(BrowserActivity.class));
        // Returning true from shouldOverrideUrlLoading stops the load, so with default settings
        // both the ad page and the ad-host url are blocked.
        assertTrue(on.shouldOverrideUrlLoading(null, ad) && on.shouldOverrideUrlLoading(null, click));
        List<Switch> sw = views(s.getWindow().getDecorView(), Switch.class);
        // Each switch is toggled once. The checks below assume this turns ad-blocking off and both
        // the reading and short-drama tabs on, so adding a switch to this screen changes the
        // outcome.
        for (Switch w : sw) w.performClick();
        // A new browser is started so its client reflects the changed setting; the earlier client
        // is not checked again.
        android.webkit.WebViewClient off = client(start(BrowserActivity.class));
        assertFalse(off.shouldOverrideUrlLoading(null, ad) || off.shouldOverrideUrlLoading(null, click));
        // The tab check runs on the same home after a pause and resume.
        hc.pause().resume();
        assertEquals("首页\n影视\n收藏\n阅读\n短剧\n播放器\n我的\n", tabs(home));
        tap(s, "清除配置缓存");
        assertNull(ConfigService.loadCached(app));
        assertEquals("配置缓存已清除", ShadowToast.getTextOfLatestToast());
        tap(s, "清除本机数据");
        // Clearing local data asks first. The positive button confirms, and idling the looper lets
        // the clear finish before the checks.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(data.getBookmarks().isEmpty());
        assertEquals("本机数据已清除", ShadowToast.getTextOfLatestToast());
        tap(s, "隐私政策");
        assertEquals("https://site.example/privacy/", next(BrowserActivity.class).getStringExtra("url"));
        tap(s, "关于缘诚");
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()
                .startsWith("缘诚（Strolla）Android 版"));
    }

    /** Job 27 and issue 8 fault 1: read mode shows the page's text with its source line breaks; a failure offers the browser. */
    @Test public void readMode() {
        String url = "https://web.example/pages/plain-notes.html";
        ReadModeActivity a = start(ReadModeActivity.class,
                new Intent(app, ReadModeActivity.class).putExtra("url", url).putExtra("title", "Plain notes"));
        // Waits for the last paragraph, then checks the whole text, with the title and a blank
        // line before it.
        waitFor(() -> texts(a).contains("keep their spaces."));
        String t = texts(a);
        assertTrue(t, t.contains("Plain notes\n\nEvery first line\nruns into the second\nwhen breaks are lost.\n\nShort words\nkeep their spaces."));
        // Script, style and markup text must not appear in the shown text.
        assertFalse(t.contains("pageName") || t.contains("font-family") || t.contains("article"));
        String missing = "https://web.example/pages/missing.html";
        ReadModeActivity f = start(ReadModeActivity.class, new Intent(app, ReadModeActivity.class).putExtra("url", missing));
        // A 404 page ends in the failure view with a browser button and a toast that names the
        // status.
        waitFor(() -> texts(f).contains("用浏览器打开"));
        assertTrue(texts(f).contains("阅读模式\n正文提取失败\n"));
        assertEquals("服务异常（404）", ShadowToast.getTextOfLatestToast());
        tap(f, "用浏览器打开");
        assertEquals(missing, next(BrowserActivity.class).getStringExtra("url"));
    }

    /**
     * Marks privacy as agreed before the start, then waits for 天气, which only the server's
     * shortcut row has, so the config has loaded when this returns.
     */
    private HomeActivity agreedHome() {
        data.setToggle("privacyAgreed", true);
        HomeActivity home = start(HomeActivity.class);
        waitFor(() -> texts(home).contains("天气"));
        return home;
    }

    /**
     * Polls started() until it gives an intent, keeping it in a one-slot array because the lambda
     * cannot assign a local, then fails unless the intent targets cls.
     */
    private Intent next(Class<?> cls) {
        Intent[] got = new Intent[1];
        waitFor(() -> (got[0] = started()) != null);
        assertEquals(cls.getName(), got[0].getComponent().getClassName());
        return got[0];
    }

    /**
     * The search box is taken to be the first EditText in the window.
     */
    private static EditText search(Activity a) {
        return views(a.getWindow().getDecorView(), EditText.class).get(0);
    }

    /**
     * Joins the labels of every TextView under the view tagged bottom_tab_bar_tag, each followed
     * by a newline, in the same form as the tests' expected strings.
     */
    private static String tabs(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : views(a.getWindow().getDecorView().findViewWithTag("bottom_tab_bar_tag"), TextView.class)) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    /**
     * Reads the first WebView's client through its shadow, so tests can call
     * shouldOverrideUrlLoading directly.
     */
    private static android.webkit.WebViewClient client(Activity a) {
        return shadowOf(views(a.getWindow().getDecorView(), WebView.class).get(0)).getWebViewClient();
    }

    /** The feed's answer when it has nothing new yet: an empty batch. */
    private static final SecureCacheResponse EMPTY_BATCH = new SecureCacheResponse() {
        @Override public Map<String, List<String>> getHeaders() {
            Map<String, List<String>> h = new HashMap<>();
            // The null key holds the status line, as in HttpURLConnection header maps.
            h.put(null, List.of("HTTP/1.1 200 OK"));
            return h;
        }
        @Override public InputStream getBody() {
            // Code 0, page 3 and an empty list.
            return new ByteArrayInputStream("{\"code\":0,\"message\":\"ok\",\"data\":{\"page\":3,\"list\":[]}}".getBytes());
        }
        @Override public String getCipherSuite() { return "TLS_AES_128_GCM_SHA256"; }
        @Override public List<Certificate> getLocalCertificateChain() { return null; }
        @Override public List<Certificate> getServerCertificateChain() { return List.of(); }
        @Override public Principal getPeerPrincipal() { return null; }
        @Override public Principal getLocalPrincipal() { return null; }
    };

    /**
     * Runs r while every socket creation through the default HTTPS factory fails with IOException,
     * then restores the saved factory even if r throws. A connection object created before the
     * swap keeps the factory it was given.
     */
    private static void offline(Runnable r) {
        SSLSocketFactory on = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactory() {
            @Override public String[] getDefaultCipherSuites() { return new String[0]; }
            @Override public String[] getSupportedCipherSuites() { return new String[0]; }
            @Override public Socket createSocket(Socket s, String h, int p, boolean c) throws IOException { throw new IOException("offline"); }
            @Override public Socket createSocket(String h, int p) throws IOException { throw new IOException("offline"); }
            @Override public Socket createSocket(String h, int p, InetAddress a, int lp) throws IOException { throw new IOException("offline"); }
            @Override public Socket createSocket(InetAddress a, int p) throws IOException { throw new IOException("offline"); }
            @Override public Socket createSocket(InetAddress a, int p, InetAddress l, int lp) throws IOException { throw new IOException("offline"); }
        });
        try {
            r.run();
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(on);
        }
    }
}
