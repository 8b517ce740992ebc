/*
 * Robolectric tests of the stored-data service and of how several screens handle blank input. The
 * data tests call the inherited data object directly and read results back through its getters,
 * covering de-duplication, id assignment, size caps and category renames. The last test starts
 * activities and types blank text, then checks that nothing is saved and that the expected toast
 * or screen text appears. Small helpers build favorite and check-in records with only id, url and
 * category set, and fill in and confirm the newest dialog.
 */
package com.selmero.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DataTest extends AppTest {

    /** DataService de-duplication: bookmarks, favorites and check-ins by exact url; history only a repeat of the newest entry. */
    @Test public void dedupe() {
        data.addBookmark("甲", "https://a.example/");
        data.addBookmark("乙", "https://a.example/");
        // This url has no trailing slash, so an exact match misses and the bookmark is kept. The
        // three adds give two bookmarks, and the first name wins over the second.
        data.addBookmark("丙", "https://a.example");
        assertEquals(2, data.getBookmarks().size());
        assertEquals("甲", data.getBookmarks().get(0).name);
        favorite(0, "https://a.example/");
        favorite(0, "https://a.example/");
        favorite(0, "");
        favorite(0, "");
        // Four adds that hold two pairs of equal urls end as three entries, so exactly one of the
        // two pairs is merged.
        assertEquals(3, data.getFavorites().size());
        checkin(0, "https://a.example/");
        checkin(0, "https://a.example/");
        assertEquals(1, data.getCheckins().size());
        data.addHistory("甲页", "https://a.example/");
        // This url matches the newest entry and has a blank title, so no row is added and the
        // earlier title stays.
        data.addHistory("", "https://a.example/");
        assertEquals(1, data.getHistory().size());
        assertEquals("甲页", data.getHistory().get(0).title);
        data.addHistory("乙页", "https://b.example/");
        // The b page is now the newest, so repeating the a page adds it again: a, b, a gives 3.
        data.addHistory("甲页", "https://a.example/");
        assertEquals(3, data.getHistory().size());
    }

    /** DataService ids: the next id follows the highest stored one; a favorite keeps a given id, a check-in never does. */
    @Test public void ids() {
        data.addBookmark("甲", "https://a.example/");
        data.addBookmark("乙", "https://b.example/");
        data.addBookmark("丙", "https://c.example/");
        // Ids run 1, 2, 3. Removing 3 and 1 leaves only 2, so the next id is 2 + 1 = 3, the freed
        // top id, and the new row sits at index 1.
        data.removeBookmark(3);
        data.removeBookmark(1);
        data.addBookmark("丁", "https://d.example/");
        assertEquals(3, data.getBookmarks().get(1).id);
        favorite(7, "https://a.example/");
        // Id 0 asks for a fresh id. The highest stored id is 7, so this favorite gets 8.
        favorite(0, "https://b.example/");
        assertEquals(7, data.getFavorites().get(0).id);
        assertEquals(8, data.getFavorites().get(1).id);
        // The given 9 is ignored and the first check-in gets 1.
        checkin(9, "https://a.example/");
        assertEquals(1, data.getCheckins().get(0).id);
    }

    /** DataService caps: history keeps the newest 200 with new ids above the dropped ones; notices and parcels keep 50. */
    @Test public void caps() {
        // There are 201 adds with distinct urls, so entry 1 is dropped. getHistory lists oldest
        // first, so index 0 is url 2, while getHistoryNewest starts with id 201.
        for (int i = 1; i <= 201; i++) data.addHistory("", "https://h.example/" + i);
        List<Models.HistoryEntry> h = data.getHistory();
        assertEquals(200, h.size());
        assertEquals("https://h.example/2", h.get(0).url);
        assertEquals(201, data.getHistoryNewest().get(0).id);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 52; i++) seen.add("n" + i);
        data.saveNoticeSeen(seen.subList(0, 50));
        // Saving 52 names after 50 trims from the front and keeps n2..n51.
        data.saveNoticeSeen(seen);
        assertEquals(seen.subList(2, 52), data.getNoticeSeen());
        for (int i = 0; i < 52; i++) {
            Models.PackageRecord p = new Models.PackageRecord();
            // 51 % 51 wraps to 0, so the last of the 52 saves re-saves SF0, giving 51 distinct
            // numbers. SF0 ends first and SF2 last, which shows the re-save moved SF0 to the front
            // and the cap of 50 dropped SF1, the oldest.
            p.no = "SF" + (i % 51);
            data.savePackage(p);
        }
        List<Models.PackageRecord> parcels = data.getPackages();
        assertEquals(50, parcels.size());
        assertEquals("SF0", parcels.get(0).no);
        assertEquals("SF2", parcels.get(49).no);
    }

    /** DataService category renames: favorites follow a renamed category; dropping one clears it on favorites but keeps the name list. */
    @Test public void categoryRenames() {
        favorite(0, "https://a.example/", "工作");
        favorite(0, "https://b.example/", "学习");
        favorite(0, "https://c.example/", "");
        data.saveFavoriteCategories(List.of("工作", "学习"));
        data.renameFavoriteCategory("工作", "办公");
        // Renaming the blank category applies too, so the favorite with no category becomes 其他.
        // This step runs before the drop, so the favorite that the drop clears is not renamed as
        // well.
        data.renameFavoriteCategory("", "其他");
        data.dropFavoriteCategory("学习");
        List<Models.FavoriteItem> f = data.getFavorites();
        assertEquals(List.of("办公", "", "其他"), List.of(f.get(0).category, f.get(1).category, f.get(2).category));
        assertEquals(List.of("工作", "学习"), data.getFavoriteCategories());
    }

    /** Empty input refused on each screen: address bar, bookmark address, category name, check-in address, share before export, clear with nothing finished. */
    @Test public void emptyInputsRefused() {
        // A blank address with GO loads nothing, so the page from the launch intent stays the last
        // one loaded.
        BrowserActivity b = start(BrowserActivity.class, new Intent(app, BrowserActivity.class).putExtra("url", "https://web.example/pages/a"));
        EditText addr = views(b.getWindow().getDecorView(), EditText.class).get(0);
        addr.setText("  ");
        addr.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://web.example/pages/a", shadowOf(views(b.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl());

        BookmarkActivity k = start(BookmarkActivity.class);
        tap(k, "添加书签");
        // A name with a blank address saves no bookmark, and the empty-list text stays on screen.
        fill("甲站", " ");
        assertTrue(data.getBookmarks().isEmpty() && texts(k).contains("还没有书签"));

        FavoriteActivity f = start(FavoriteActivity.class);
        tap(f, "+ 新建分类");
        fill(" ");
        assertEquals("请输入分类名称", ShadowToast.getTextOfLatestToast());
        assertTrue(data.getFavoriteCategories().isEmpty());

        VaultActivity v = start(VaultActivity.class);
        // Every field on the vault screen gets the same code before the set-and-enter button is
        // tapped, so the check-in list can be reached.
        for (EditText e : views(v.getWindow().getDecorView(), EditText.class)) e.setText("1234");
        tap(v, "设置并进入");
        tap(v, "添加打卡");
        fill("签到", "");
        assertEquals("请输入网址", ShadowToast.getTextOfLatestToast());
        assertTrue(data.getCheckins().isEmpty());

        tap(start(BackupActivity.class), "分享文件");
        assertEquals("请先导出备份", ShadowToast.getTextOfLatestToast());
        tap(start(DownloadActivity.class), "全部清除");
        assertEquals("没有可清除的记录", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a record with no category; the category is the empty string, not null.
     */
    private void favorite(int id, String url) {
        favorite(id, url, "");
    }

    /**
     * Only id, url and category are set. Id 0 asks the service for a fresh id, as the ids test
     * shows.
     */
    private void favorite(int id, String url, String category) {
        Models.FavoriteItem f = new Models.FavoriteItem();
        f.id = id;
        f.url = url;
        f.category = category;
        data.addFavorite(f);
    }

    /**
     * The service assigns its own id to a check-in whatever id is given here.
     */
    private void checkin(int id, String url) {
        Models.CheckinItem c = new Models.CheckinItem();
        c.id = id;
        c.url = url;
        data.addCheckin(c);
    }

    /**
     * Fills the newest dialog's text fields, in view order, with the given texts. It then presses
     * the positive button and runs the main looper until idle, so posted work finishes before the
     * caller asserts. Passing more texts than there are fields throws.
     */
    private static void fill(String... texts) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = views(d.getWindow().getDecorView(), EditText.class);
        for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
