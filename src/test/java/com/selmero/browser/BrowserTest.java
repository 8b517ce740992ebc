/*
 * Robolectric tests that drive the browser, bookmark, history, favorite, vault, backup and
 * download screens: they find views by their shown text, tap or long-press them, answer the latest
 * AlertDialog, then check the data store, started intents, toasts or the WebView shadow. The
 * helpers at the end hold the dialog steps, and most of them idle the main looper afterwards so
 * that posted work finishes before the next assertion. The Downloads shadow replaces
 * DownloadManager's query, so status filters and local file addresses reach the download screen.
 */
package com.selmero.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class BrowserTest extends AppTest {

    /** Job 2: address bar, site chips, history and every menu entry of the browser. */
    @Test public void browser() throws Exception {
        // Both sites run the same query, so the chips switch sites for one keyword.
        String sites = "[{\"name\":\"甲站\",\"url\":\"https://a.example/s?q=cat\"},{\"name\":\"乙站\",\"url\":\"https://b.example/s?q=cat\"}]";
        BrowserActivity a = start(BrowserActivity.class, new Intent(app, BrowserActivity.class)
                .putExtra("url", "https://a.example/s?q=cat").putExtra("keyword", "cat").putExtra("sites", sites));
        ShadowWebView web = shadowOf(web(a));
        assertEquals("https://a.example/s?q=cat", web.getLastLoadedUrl());
        // Completes the first load through the client callbacks before a chip is tapped.
        web.performSuccessfulPageLoadClientCallbacks();
        tap(a, "乙站");
        assertEquals("https://b.example/s?q=cat", web.getLastLoadedUrl());
        // Switching chips records the new page as the newest history entry.
        assertEquals("https://b.example/s?q=cat", data.getHistoryNewest().get(0).url);
        // The address bar is the first shown EditText.
        EditText addr = views(a.getWindow().getDecorView(), EditText.class).get(0);
        // The test expects this input to be searched, with the space encoded as %20, not +.
        addr.setText("猫 粮");
        addr.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://www.bing.com/search?q=%E7%8C%AB%20%E7%B2%AE", web.getLastLoadedUrl());
        addr.setText("web.example/pages/a");
        addr.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        String url = "https://web.example/pages/a";
        assertEquals(url, web.getLastLoadedUrl());
        assertEquals(url, data.getHistoryNewest().get(0).url);

        menu(a, "收藏本站");
        menu(a, "添加书签");
        assertTrue(data.isFavorited(url) && data.isBookmarked(url));
        // Once a page is favorited and bookmarked the menu labels change, so the same entries are
        // picked by their new names to undo them.
        menu(a, "取消收藏");
        menu(a, "取消书签");
        assertFalse(data.isFavorited(url) || data.isBookmarked(url));
        menu(a, "分享链接");
        // Sharing starts a chooser whose EXTRA_INTENT carries the link as text.
        assertEquals(url, ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        menu(a, "复制链接");
        assertEquals(url, ((ClipboardManager) app.getSystemService(ClipboardManager.class)).getPrimaryClip().getItemAt(0).getText().toString());
        menu(a, "阅读模式");
        Intent read = started();
        assertEquals(ReadModeActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(url, read.getStringExtra("url"));
        menu(a, "视频嗅探");
        // Feeds the sniffing script's result, a JSON-quoted string, to its callback; the player
        // must receive the address without quotes.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"https://web.example/v/1.mp4\"");
        assertEquals("https://web.example/v/1.mp4", started().getStringExtra("url"));
        menu(a, "刷新页面");
        assertEquals(1, web.getReloadInvocations());
        menu(a, "用系统浏览器打开");
        Intent sys = started();
        assertEquals(Intent.ACTION_VIEW, sys.getAction());
        assertEquals(url, sys.getDataString());
        menu(a, "清除缓存");
        assertTrue(web.wasClearCacheCalled());
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
    }

    /** Job 2: ad blocking, image preview, PDF viewer, video player, downloads and the error view. */
    @Test public void browserRoutesPages() throws Exception {
        BrowserActivity a = start(BrowserActivity.class, new Intent(app, BrowserActivity.class).putExtra("url", "https://web.example/pages/a"));
        WebView view = web(a);
        ShadowWebView web = shadowOf(view);
        WebViewClient c = web.getWebViewClient();
        // A blocked address gets an empty response body; other requests get null and load
        // normally.
        assertEquals(0, c.shouldInterceptRequest(view, request("https://pos.baidu.com/x.js")).getData().available());
        assertNull(c.shouldInterceptRequest(view, request("https://web.example/app.js")));
        // true from shouldOverrideUrlLoading means the activity took or dropped the navigation
        // instead of the WebView.
        assertTrue(c.shouldOverrideUrlLoading(view, request("https://web.example/ads/1")));
        assertFalse(c.shouldOverrideUrlLoading(view, request("https://web.example/pages/b")));

        // The custom-scheme link carries the image address encoded in its url parameter; the
        // preview must receive it decoded.
        assertTrue(c.shouldOverrideUrlLoading(view, request("strolla://image?url=" + Uri.encode("https://web.example/img/a.png"))));
        assertStarted(ImagePreviewActivity.class, "https://web.example/img/a.png");
        assertTrue(c.shouldOverrideUrlLoading(view, request("https://web.example/doc/a.pdf")));
        assertStarted(PdfViewerActivity.class, "https://web.example/doc/a.pdf");
        // Only a path ending in .pdf goes to the viewer; a pdf name in the query string stays in
        // the page.
        assertFalse(c.shouldOverrideUrlLoading(view, request("https://web.example/view?file=a.pdf")));
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, view.getSettings().getMixedContentMode());
        // A stream address with a query string still goes to the player.
        assertTrue(c.shouldOverrideUrlLoading(view, request("https://web.example/v/1.m3u8?t=1")));
        assertStarted(VideoPlayerActivity.class, "https://web.example/v/1.m3u8?t=1");

        // The file name comes from Content-Disposition, and exactly one DownloadManager row must
        // result.
        web.getDownloadListener().onDownloadStart("https://web.example/f/app.apk", "", "attachment; filename=\"app.apk\"", "application/vnd.android.package-archive", 10);
        assertEquals("开始下载：app.apk", ShadowToast.getTextOfLatestToast());
        Cursor d = app.getSystemService(DownloadManager.class).query(new DownloadManager.Query());
        assertTrue(d.moveToNext());
        assertEquals("https://web.example/f/app.apk", d.getString(d.getColumnIndex(DownloadManager.COLUMN_URI)));
        assertEquals("app.apk", d.getString(d.getColumnIndex(DownloadManager.COLUMN_TITLE)));
        assertFalse(d.moveToNext());

        // The four-argument error callback shows the error view; 重新加载 must reload once and hide it
        // again.
        c.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://web.example/pages/a");
        assertTrue(texts(a).contains("页面加载失败，请检查网络"));
        tap(a, "重新加载");
        assertEquals(1, web.getReloadInvocations());
        assertFalse(texts(a).contains("页面加载失败"));

        // A new browser is started after the toggle is turned off, and its client must no longer
        // block either kind of request.
        data.setToggle("adBlock", false);
        c = shadowOf(web(start(BrowserActivity.class))).getWebViewClient();
        assertNull(c.shouldInterceptRequest(view, request("https://pos.baidu.com/x.js")));
        assertFalse(c.shouldOverrideUrlLoading(view, request("https://web.example/ads/1")));
    }

    /** Job 3: bookmarks listed, added with a scheme, opened, deleted by long press. */
    @Test public void bookmarks() {
        data.addBookmark("甲站", "https://a.example/");
        BookmarkActivity a = start(BookmarkActivity.class);
        assertTrue(texts(a).contains("甲站\nhttps://a.example/"));
        tap(a, "添加书签");
        fill("", "b.example/x");
        assertEquals("https://b.example/x", data.getBookmarks().get(1).url);
        // find needs the exact text, so the new row's title must read b.example, the host shown
        // when the name is empty.
        tap(a, "b.example");
        assertStarted(BrowserActivity.class, "https://b.example/x");
        // The long press climbs to the first long-clickable parent, then confirm accepts the
        // delete dialog.
        longPress(a, "甲站");
        confirm();
        assertFalse(texts(a).contains("甲站"));
        assertEquals(1, data.getBookmarks().size());
    }

    /** Job 4: history newest first, opened, cleared. */
    @Test public void history() {
        data.addHistory("甲页", "https://a.example/");
        data.addHistory("乙页", "https://b.example/");
        HistoryActivity a = start(HistoryActivity.class);
        String shown = texts(a);
        // Newest first: the page added last must appear above the earlier one.
        assertTrue(shown.indexOf("乙页") < shown.indexOf("甲页"));
        tap(a, "甲页");
        assertStarted(BrowserActivity.class, "https://a.example/");
        tap(a, "清空全部记录");
        confirm();
        assertTrue(texts(a).contains("还没有浏览记录"));
        assertTrue(data.getHistory().isEmpty());
    }

    /** Job 5: favorites by category, open, move, delete; categories added, renamed, deleted; home 直达 grid. */
    @Test public void favorites() {
        data.setToggle("privacyAgreed", true);
        favorite("甲站", "https://a.example/");
        favorite("乙站", "https://b.example/");
        // The home tab only starts an intent; the favorites screen is then built from that same
        // intent.
        tap(start(HomeActivity.class), "收藏");
        FavoriteActivity a = start(FavoriteActivity.class, started());
        tap(a, "+ 新建分类");
        fill("工作");
        longPress(a, "甲站");
        choose("移动到分类");
        choose("工作");
        // Tapping a category chip filters the list to that category's favorites.
        tap(a, "工作");
        assertTrue(texts(a).contains("甲站") && !texts(a).contains("乙站"));
        longPress(a, "工作");
        choose("重命名");
        fill("学习");
        // Renaming updates the category stored on the favorite, and the selection follows to 学习.
        assertEquals("学习", data.getFavorites().get(0).category);
        assertTrue(texts(a).contains("学习") && texts(a).contains("甲站") && !texts(a).contains("乙站"));
        longPress(a, "甲站");
        choose("添加到首页直达");
        assertEquals("已添加到首页直达", ShadowToast.getTextOfLatestToast());
        tap(a, "甲站");
        assertStarted(BrowserActivity.class, "https://a.example/");
        // Deleting the selected category empties the category list, clears 甲站's category and
        // returns to 全部, which is why 乙站 can be long-pressed next.
        longPress(a, "学习");
        choose("删除");
        assertTrue(data.getFavoriteCategories().isEmpty());
        assertEquals("", data.getFavorites().get(0).category);
        longPress(a, "乙站");
        choose("删除");
        assertFalse(texts(a).contains("乙站"));

        HomeActivity home = start(HomeActivity.class);
        tap(home, "直达");
        // waitFor idles repeatedly until the home grid shows 甲站.
        waitFor(() -> texts(home).contains("甲站"));
        // With the site on the grid, the same menu now offers removal.
        longPress(a, "甲站");
        choose("从首页直达移除");
        assertTrue(data.getCustomNavSites().isEmpty());
    }

    /** Job 12: PIN set (4-6 digits), check-ins added, opened, deleted, PIN changed, wrong PIN refused. */
    @Test public void vault() {
        VaultActivity a = start(VaultActivity.class);
        // Three digits are refused; four matching digits set the PIN and enter.
        pins(a, "123", "123");
        tap(a, "设置并进入");
        assertEquals("密码需为 4-6 位数字", ShadowToast.getTextOfLatestToast());
        pins(a, "1234", "1234");
        tap(a, "设置并进入");
        tap(a, "添加打卡");
        fill("签到", "qd.example/day");
        tap(a, "签到");
        assertStarted(BrowserActivity.class, "https://qd.example/day");
        longPress(a, "签到");
        confirm();
        assertTrue(texts(a).contains("还没有打卡记录") && data.getCheckins().isEmpty());
        tap(a, "修改密码");
        // Old PIN, new PIN and its repeat, in field order.
        fill("1234", "567890", "567890");
        assertEquals("密码已修改", ShadowToast.getTextOfLatestToast());

        // A new activity starts locked: the old PIN is refused and the new one unlocks.
        VaultActivity b = start(VaultActivity.class);
        pins(b, "1234");
        tap(b, "解锁");
        assertEquals("密码不对", ShadowToast.getTextOfLatestToast());
        pins(b, "567890");
        tap(b, "解锁");
        assertTrue(texts(b).contains("添加打卡"));
    }

    /** Job 13: backup exported as JSON, shared, imported and merged; a bad file is refused. */
    @Test public void backup() throws Exception {
        data.addBookmark("甲站", "https://a.example/");
        data.addHistory("今日新闻", "https://web.example/pages/news.html");
        data.addHistory("天气预报", "https://web.example/pages/weather.html");
        BackupActivity a = start(BackupActivity.class);
        tap(a, "导出备份");
        // The export is expected to be the only file in the external files folder.
        File file = a.getExternalFilesDir(null).listFiles()[0];
        assertEquals("https://a.example/", new JSONObject(read(file)).getJSONArray("bookmarks").getJSONObject(0).getString("url"));
        tap(a, "分享文件");
        // The share is a chooser; the inner send intent must grant read access to a content
        // address whose bytes, read through the resolver, match the file.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals(read(file), new String(app.getContentResolver().openInputStream(shared).readAllBytes(), StandardCharsets.UTF_8));
        // After clearing and adding 乙站, the import merges, so 甲站 comes after the existing
        // bookmark.
        data.clearAll();
        data.addBookmark("乙站", "https://b.example/");
        pick(a, file);
        assertEquals("备份已导入", ShadowToast.getTextOfLatestToast());
        assertEquals("https://a.example/", data.getBookmarks().get(1).url);
        // A file that is not JSON is refused and leaves the two bookmarks as they were.
        pick(a, write(a, "bad.json", "not json"));
        assertEquals("备份文件格式不对", ShadowToast.getTextOfLatestToast());
        assertEquals(2, data.getBookmarks().size());
        // Importing the same file again adds no second copy of the two history entries.
        pick(a, file);
        assertEquals(2, data.getHistory().size());
    }

    /** Job 13: an import keeps existing favorites apart and existing categories; a file without backup arrays is refused. */
    @Test public void backupImportMerges() throws Exception {
        favorite("甲站", "https://a.example/");
        data.saveFavoriteCategories(List.of("工作"));
        BackupActivity a = start(BackupActivity.class);
        // The imported favorite carries id 1 while one favorite already exists; categories must
        // merge in order, existing first.
        pick(a, write(a, "b.json", "{\"favorites\":[{\"id\":1,\"name\":\"乙站\",\"url\":\"https://b.example/\"}],\"categories\":[\"学习\"]}"));
        List<Models.FavoriteItem> favs = data.getFavorites();
        assertEquals(2, favs.size());
        // Removing the first favorite by id must leave only the imported one, so the two ids
        // differ.
        data.removeFavorite(favs.get(0).id);
        assertEquals("https://b.example/", data.getFavorites().get(0).url);
        assertEquals(List.of("工作", "学习"), data.getFavoriteCategories());
        // Valid JSON without backup arrays is refused too.
        pick(a, write(a, "c.json", "{\"other\":[]}"));
        assertEquals("备份文件格式不对", ShadowToast.getTextOfLatestToast());
    }

    /** Job 14 and issue 8 fault 2: downloads listed with status (a paused one too), a finished file opened, finished ones cleared. */
    @Config(shadows = BrowserTest.Downloads.class)
    @Test public void downloads() {
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        // Each download reports 1000 of 4000 bytes, so the running one shows 25%; only the
        // finished one gets a local file address to open.
        download(dm, "报告.pdf", DownloadManager.STATUS_SUCCESSFUL, "file:///sdcard/Download/%E6%8A%A5%E5%91%8A.pdf");
        download(dm, "电影.mp4", DownloadManager.STATUS_RUNNING, null);
        download(dm, "游戏.apk", DownloadManager.STATUS_PAUSED, null);
        DownloadActivity a = start(DownloadActivity.class);
        String shown = texts(a);
        assertTrue(shown, shown.contains("报告.pdf\n已完成 100%\n打开") && shown.contains("电影.mp4\n下载中 25%") && shown.contains("游戏.apk\n等待下载"));
        tap(a, "电影.mp4");
        // Tapping an unfinished download only shows a toast.
        assertEquals("文件尚未下载完成", ShadowToast.getTextOfLatestToast());
        tap(a, "报告.pdf");
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("file:///sdcard/Download/%E6%8A%A5%E5%91%8A.pdf", open.getDataString());
        assertEquals("application/pdf", open.getType());
        // Clearing removes the finished entry and keeps the running one.
        tap(a, "全部清除");
        assertEquals("已清除下载记录", ShadowToast.getTextOfLatestToast());
        assertFalse(texts(a).contains("报告.pdf"));
        assertTrue(texts(a).contains("电影.mp4"));
    }

    /** DownloadManager's shadow, with the columns and the status filter that the system's query applies. */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        /**
         * Reads the query's private status filter, where null means no filter. Status constants
         * are bit flags, so a filter of STATUS_SUCCESSFUL (8) skips a running row (2) because 8 &
         * 2 is 0.
         */
        @Implementation @Override protected Cursor query(DownloadManager.Query q) {
            Integer flags = ReflectionHelpers.getField(q, "mStatusFlags");
            MatrixCursor out = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_LOCAL_URI});
            Cursor all = super.query(q);
            while (all.moveToNext()) {
                ShadowRequest r = Shadow.extract(getRequest(all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID))));
                if (flags != null && (flags & r.getStatus()) == 0) continue;
                // The request's destination is served as COLUMN_LOCAL_URI.
                out.addRow(new Object[]{r.getId(), r.getTitle(), r.getStatus(), r.getBytesSoFar(), r.getTotalSize(), r.getDestination()});
            }
            return out;
        }
    }

    /**
     * Enqueues a request, then sets its status and sizes on the shadow; dest is null for downloads
     * that have not finished.
     */
    private static void download(DownloadManager dm, String title, int status, String dest) {
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse("https://web.example/f/" + title)).setTitle(title);
        if (dest != null) req.setDestinationUri(Uri.parse(dest));
        dm.enqueue(req);
        ShadowDownloadManager.ShadowRequest r = Shadow.extract(req);
        r.setStatus(status);
        r.setTotalSize(4000);
        r.setBytesSoFar(1000);
    }

    private static WebView web(Activity a) {
        return views(a.getWindow().getDecorView(), WebView.class).get(0);
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * The overflow button is taken to be the last clickable ImageView in view order; the named
     * entry of its dialog is then chosen.
     */
    private static void menu(BrowserActivity a, String item) {
        List<ImageView> icons = views(a.getWindow().getDecorView(), ImageView.class);
        icons.removeIf(v -> !v.hasOnClickListeners());
        icons.get(icons.size() - 1).performClick();
        choose(item);
    }

    /**
     * Clicks the item with exactly this label in the latest dialog and idles; throws when no item
     * matches.
     */
    private static void choose(String item) {
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = d.getItems();
        for (int i = 0; i < items.length; i++) if (item.contentEquals(items[i])) { d.clickOnItem(i); idle(); return; }
        throw new AssertionError("no item " + item);
    }

    /**
     * Sets the latest dialog's fields in view order, leaving later fields untouched when fewer
     * texts are given, then presses the positive button.
     */
    private static void fill(String... texts) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = views(d.getWindow().getDecorView(), EditText.class);
        for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
        confirm();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Fills on-screen fields in view order without confirming anything.
     */
    private static void pins(Activity a, String... pins) {
        List<EditText> fields = views(a.getWindow().getDecorView(), EditText.class);
        for (int i = 0; i < pins.length; i++) fields.get(i).setText(pins[i]);
    }

    private static void longPress(Activity a, String text) {
        View v = find(a, text);
        while (!v.isLongClickable()) v = (View) v.getParent();
        assertTrue(v.performLongClick());
        idle();
    }

    /**
     * Checks that the next started intent targets cls and carries url as its url extra.
     */
    private void assertStarted(Class<?> cls, String url) {
        Intent i = started();
        assertNotNull(i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        assertEquals(url, i.getStringExtra("url"));
    }

    private void favorite(String name, String url) {
        Models.FavoriteItem f = new Models.FavoriteItem();
        f.name = name;
        f.url = url;
        data.addFavorite(f);
    }

    /**
     * Taps import, checks that a GET_CONTENT pick was started, then answers it with the file's
     * address as a successful result.
     */
    private void pick(BackupActivity a, File file) {
        tap(a, "导入备份");
        Intent pick = started();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /**
     * Writes into the cache folder, so the file stays out of the external files folder where
     * exports go.
     */
    private static File write(Activity a, String name, String text) throws Exception {
        File f = new File(a.getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
