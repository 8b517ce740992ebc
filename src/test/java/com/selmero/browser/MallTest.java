/*
 * Robolectric tests that drive the mall screens: the shopping list with its chips, search and
 * paging, the ranked hot list, the coupon center, the product detail and the notices. Each test
 * starts an activity, waits until expected text shows in its views, taps by visible text and
 * checks the component and extras of the Intent started next. Network conditions are varied in two
 * ways: the respond hook records page requests or throws, and the default HTTPS socket factory is
 * swapped for Offline. That factory is a process-wide static, so it is restored in a finally
 * block. The private helpers at the end check an unread dot beside a title and count substrings in
 * the flattened screen text.
 */
package com.selmero.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MallTest extends AppTest {

    /** Job 18: 商城 from Home's shortcut; 精选, 热销, 每日推荐, search, load more, 领券中心 and 消息通知 chips. */
    @Test public void mall() {
        data.setToggle("privacyAgreed", true);
        HomeActivity home = start(HomeActivity.class);
        waitFor(() -> texts(home).contains("商城"));
        tap(home, "商城");
        // next asserts that the started Intent targets ShoppingActivity, and the activity is then
        // launched with that same Intent so its extras arrive as the app sent them.
        ShoppingActivity a = start(ShoppingActivity.class, next(ShoppingActivity.class));
        waitFor(() -> texts(a).contains("降噪蓝牙耳机 入耳式 长续航"));
        assertTrue(texts(a).contains("¥249\n券 ¥50\n声动数码旗舰店 · 已售 1.9万"));
        assertFalse(texts(a).contains("有机纯牛奶"));
        // The button is captured before the tap because the wait below watches this very view
        // leave its parent. A new 加载更多 may be added afterwards, so waiting on the text alone could
        // not tell one page from the next.
        TextView more = find(a, "加载更多");
        tap(a, "加载更多");
        waitFor(() -> more.getParent() == null);
        // After page two is appended, the first page's headphones still appear exactly once, so
        // paging added no repeat.
        assertEquals(1, count(texts(a), "降噪蓝牙耳机 入耳式 长续航"));
        tap(a, "热销");
        waitFor(() -> texts(a).contains("有机纯牛奶 250ml×12 盒"));
        tap(a, "每日推荐");
        waitFor(() -> texts(a).contains("每日坚果") && !texts(a).contains("机械键盘"));
        // Each product card carries an 已售 line, as the card checked above shows, so this counts
        // the 8 cards of 每日推荐.
        assertEquals(8, count(texts(a), "已售"));
        tap(a, "加载更多");
        // 每日推荐 has a single page, so 加载更多 answers with a toast instead of a request.
        assertEquals("每日推荐只展示一页", ShadowToast.getTextOfLatestToast());
        views(a.getWindow().getDecorView(), EditText.class).get(0).setText("咖啡");
        tap(a, "搜索");
        waitFor(() -> texts(a).contains("云南小粒咖啡豆 中度烘焙 500g") && !texts(a).contains("每日坚果"));
        tap(a, "云南小粒咖啡豆 中度烘焙 500g");
        Intent i = next(ProductDetailActivity.class);
        assertEquals("tb1004", i.getStringExtra("itemId"));
        assertEquals("taobao", i.getStringExtra("platform"));
        tap(a, "领券中心");
        next(CouponActivity.class);
        // The chip label must fit on one line.
        assertEquals(1, find(a, "消息通知").getLineCount());
        tap(a, "消息通知");
        next(NoticeActivity.class);
    }

    /** Job 18: a chip tapped while a search is still loading shows the chip's list, not the search's. */
    @Test public void chipTappedDuringSearchShowsItsOwnList() {
        ShoppingActivity a = start(ShoppingActivity.class);
        waitFor(() -> texts(a).contains("加载更多"));
        views(a.getWindow().getDecorView(), EditText.class).get(0).setText("咖啡");
        // performClick is used without waiting so that 热销 is tapped while the search reply is
        // still outstanding. The list that ends up shown must be 热销's 12 cards, not the coffee
        // results.
        find(a, "搜索").performClick();
        find(a, "热销").performClick();
        waitFor(() -> texts(a).contains("加载更多"));
        assertTrue(texts(a).contains("有机纯牛奶 250ml×12 盒"));
        assertEquals(12, count(texts(a), "已售"));
    }

    /** Jobs 18 and 20: 加载更多 asks for each next page once, even when tapped twice, and asks again for a page that failed. */
    @Test public void loadMoreAsksForEachPageOnce() {
        // A concurrent list because requests append to it while the test thread polls its size in
        // waitFor.
        List<String> asked = new CopyOnWriteArrayList<>();
        // One-element array so the respond lambda can see the test flip the network down and up.
        boolean[] down = {false};
        respond(uri -> {
            // Records the endpoint name followed by the page number. For example, path
            // …/mall/products with query page=2 becomes products2, because the second regex keeps
            // only the digits after page=.
            if (uri.getPath().matches(".*/mall/(products|hot)")) asked.add(uri.getPath().replaceAll(".*/", "") + uri.getQuery().replaceAll(".*\\bpage=(\\d+).*", "$1"));
            // While down[0] is set, every request fails as an I/O error, which the screens must
            // treat as a network failure.
            if (down[0]) throw new UncheckedIOException(new IOException("offline"));
            return null;
        }, () -> {
            ShoppingActivity a = start(ShoppingActivity.class);
            waitFor(() -> texts(a).contains("加载更多"));
            TextView more = find(a, "加载更多");
            // Two clicks back to back must still produce a single products2 request in the list
            // checked at the end.
            more.performClick();
            more.performClick();
            waitFor(() -> more.getParent() == null);
            // Page three is requested with the network down. The footer is still detached, and a
            // fresh 加载更多 is expected to ask for page three again.
            down[0] = true;
            TextView failing = find(a, "加载更多");
            failing.performClick();
            waitFor(() -> failing.getParent() == null);
            down[0] = false;
            tap(a, "加载更多");
            // Four requests are expected by now: products1, products2, and products3 twice (the
            // failed try, then the retry).
            waitFor(() -> asked.size() == 4);
            HotGoodsActivity h = start(HotGoodsActivity.class);
            waitFor(() -> texts(h).contains("加载更多"));
            down[0] = true;
            TextView hot = find(h, "加载更多");
            hot.performClick();
            waitFor(() -> hot.getParent() == null);
            down[0] = false;
            tap(h, "加载更多");
            waitFor(() -> asked.size() == 7);
        });
        // The hot list repeats the pattern: hot1 on open, hot2 failing while down, then hot2
        // again, giving seven requests in all.
        assertEquals(List.of("products1", "products2", "products3", "products3", "hot1", "hot2", "hot2"), asked);
    }

    /** Job 19: 领券中心 from the mall's chip shows red packets and promos, each opening its page. */
    @Test public void couponCenter() {
        ShoppingActivity mall = start(ShoppingActivity.class);
        tap(mall, "领券中心");
        CouponActivity a = start(CouponActivity.class, next(CouponActivity.class));
        // Waits for both the red-packet section and the promo section, since either could arrive
        // first.
        waitFor(() -> texts(a).contains("淘宝每日红包") && texts(a).contains("券后 ¥249"));
        assertTrue(texts(a).contains("京东购物红包\njd 专属会场"));
        // Each of the 5 promos shows one 券后 price.
        assertEquals(5, count(texts(a), "券后 ¥"));
        assertFalse(texts(a).contains("暂无活动"));
        tap(a, "淘宝每日红包");
        assertEquals("https://s.click.taobao.com/redpacket-daily", next(BrowserActivity.class).getStringExtra("url"));
        tap(a, "每日坚果 混合果仁 30 袋装");
        assertEquals("tb1005", next(ProductDetailActivity.class).getStringExtra("itemId"));
    }

    /** Job 20: 好物 from Home opens the ranked hot list; load more appends no repeats. */
    @Test public void hotGoods() {
        data.setToggle("privacyAgreed", true);
        HomeActivity home = start(HomeActivity.class);
        waitFor(() -> texts(home).contains("好物"));
        tap(home, "好物");
        HotGoodsActivity a = start(HotGoodsActivity.class, next(HotGoodsActivity.class));
        waitFor(() -> texts(a).contains("加载更多"));
        assertTrue(texts(a).contains("1\n有机纯牛奶 250ml×12 盒\n¥59\n券 ¥10\n已售 5.1万"));
        assertTrue(texts(a).contains("2\n每日坚果 混合果仁 30 袋装\n") && texts(a).contains("3\n20W 快充充电宝 10000 毫安\n"));
        assertEquals(12, count(texts(a), "已售"));
        TextView more = find(a, "加载更多");
        tap(a, "加载更多");
        waitFor(() -> more.getParent() == null);
        assertEquals(12, count(texts(a), "已售"));
        tap(a, "扫地机器人 自动集尘");
        Intent i = next(ProductDetailActivity.class);
        assertEquals("jd2004", i.getStringExtra("itemId"));
        assertEquals("jd", i.getStringExtra("platform"));
    }

    /** Job 21: a product of Home's strip: detail, 猜你喜欢, 领券购买 and 复制淘口令. */
    @Test public void productDetail() {
        data.setToggle("privacyAgreed", true);
        HomeActivity home = start(HomeActivity.class);
        waitFor(() -> texts(home).contains("降噪蓝牙耳机 入耳式 长续航"));
        tap(home, "降噪蓝牙耳机 入耳式 长续航");
        ProductDetailActivity a = start(ProductDetailActivity.class, next(ProductDetailActivity.class));
        waitFor(() -> texts(a).contains("猜你喜欢"));
        assertTrue(texts(a).contains("¥249\n¥299\n券 ¥50\n降噪蓝牙耳机 入耳式 长续航\n主动降噪 30 小时续航\n已售 1.9万 · 声动数码旗舰店"));
        assertTrue(texts(a).contains("猜你喜欢\n头戴式游戏耳机 带麦克风\n¥139\n20W 快充充电宝 10000 毫安\n¥89\n骨传导运动耳机 防水防汗"));
        tap(a, "领券购买");
        // The buy link is started only after a reply comes back, so the test waits for any started
        // activity before asserting which one.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("https://uland.taobao.com/coupon/edetail?itemId=tb1001", next(BrowserActivity.class).getStringExtra("url"));
        tap(a, "复制淘口令");
        waitFor(() -> "淘口令已复制".equals(ShadowToast.getTextOfLatestToast()));
        String clip = clip();
        // The copied text must be ￥, a run of word characters, ￥, then the title fragment and the
        // fixed prompt. Any token of word characters passes.
        assertTrue(clip, clip.matches("￥\\w+￥ 降噪蓝牙耳机，复制这段话打开手机淘宝"));
        tap(a, "骨传导运动耳机 防水防汗");
        Intent i = next(ProductDetailActivity.class);
        assertEquals("jd2001", i.getStringExtra("itemId"));
        assertEquals("jd", i.getStringExtra("platform"));
    }

    /** Job 22: 消息通知 from the mall's chip: unread dots, opening a notice, read marks kept. */
    @Test public void notices() {
        ShoppingActivity mall = start(ShoppingActivity.class);
        tap(mall, "消息通知");
        Intent open = next(NoticeActivity.class);
        NoticeActivity a = start(NoticeActivity.class, open);
        waitFor(() -> texts(a).contains("欢迎使用缘诚"));
        // All three notices start unread.
        assertTrue(dot(a, "耳机限时立减 50 元") && dot(a, "阅读模式使用指南") && dot(a, "欢迎使用缘诚"));
        tap(a, "耳机限时立减 50 元");
        Intent i = next(ProductDetailActivity.class);
        assertEquals("tb1001", i.getStringExtra("itemId"));
        assertEquals("taobao", i.getStringExtra("platform"));
        // Opening a notice clears its dot at once, before the screen is left.
        assertFalse(dot(a, "耳机限时立减 50 元"));
        tap(a, "阅读模式使用指南");
        assertEquals("https://web.example/pages/read-mode.html", next(BrowserActivity.class).getStringExtra("url"));
        // Starting again with the same Intent shows that the read marks were kept, not just held
        // in the first activity.
        NoticeActivity again = start(NoticeActivity.class, open);
        waitFor(() -> texts(again).contains("欢迎使用缘诚"));
        assertFalse(dot(again, "耳机限时立减 50 元") || dot(again, "阅读模式使用指南"));
        assertTrue(dot(again, "欢迎使用缘诚"));
        tap(again, "欢迎使用缘诚");
        // A notice with no target answers with a toast and is still marked read.
        assertEquals("该通知暂无跳转内容", ShadowToast.getTextOfLatestToast());
        assertFalse(dot(again, "欢迎使用缘诚"));
    }

    /** Jobs 19, 21, 22: with the network down the coupon center falls back, the detail buys through the product's own link. */
    @Test public void mallOffline() {
        ProductDetailActivity d = start(ProductDetailActivity.class, detail("tb1003", "taobao"));
        waitFor(() -> texts(d).contains("领券购买"));
        // The current default is saved so that the finally block can put it back. Offline makes
        // every socket creation throw, so any HttpsURLConnection using the default factory fails.
        SSLSocketFactory online = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new Offline());
        try {
            tap(d, "领券购买");
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            // Offline, 领券购买 falls back to the product's own item page built from its id.
            assertEquals("https://item.taobao.com/item.htm?id=tb1003", next(BrowserActivity.class).getStringExtra("url"));
            tap(d, "复制淘口令");
            waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
            CouponActivity c = start(CouponActivity.class);
            waitFor(() -> texts(c).contains("暂无活动，去商城逛逛吧"));
            // Neither section header may appear once the fallback message is shown.
            assertFalse(texts(c).contains("红包 · 会场") || texts(c).contains("今日优惠"));
            tap(c, "去商城逛逛");
            next(ShoppingActivity.class);
            NoticeActivity n = start(NoticeActivity.class);
            waitFor(() -> texts(n).contains("通知加载失败"));
            assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored even on failure, because the default factory is shared by every later test
            // in the same JVM.
            HttpsURLConnection.setDefaultSSLSocketFactory(online);
        }
    }

    /** Job 21: an unknown item shows 商品不存在 and no buying buttons. */
    @Test public void unknownProduct() {
        ProductDetailActivity a = start(ProductDetailActivity.class, detail("tb9999", "taobao"));
        waitFor(() -> texts(a).contains("商品不存在"));
        assertFalse(texts(a).contains("领券购买"));
    }

    private Intent detail(String itemId, String platform) {
        return new Intent(app, ProductDetailActivity.class).putExtra("itemId", itemId).putExtra("platform", platform);
    }

    /**
     * Takes the most recently started Intent and fails the test unless it targets cls.
     */
    private Intent next(Class<? extends Activity> cls) {
        Intent i = started();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Reads the text of the first item of the primary clip.
     */
    private String clip() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * True when the title is not the first child of its row, that is, when a view (the unread dot)
     * sits before it. Children [dot, title] give index 1 and true; [title] gives 0 and false.
     */
    private static boolean dot(Activity a, String title) {
        TextView t = find(a, title);
        return ((ViewGroup) t.getParent()).indexOfChild(t) > 0;
    }

    private static int count(String s, String part) {
        int n = 0;
        // The search resumes one character past each hit, so overlapping matches count:
        // count("aaa", "aa") is 2.
        for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) n++;
        return n;
    }

    /**
     * Socket factory whose cipher lists are empty and whose every createSocket overload throws
     * IOException, so no HTTPS connection can be made while it is the default.
     */
    private static final class Offline extends SSLSocketFactory {
        public String[] getDefaultCipherSuites() { return new String[0]; }
        public String[] getSupportedCipherSuites() { return new String[0]; }
        public Socket createSocket() throws IOException { throw new IOException("offline"); }
        public Socket createSocket(Socket s, String h, int p, boolean c) throws IOException { throw new IOException("offline"); }
        public Socket createSocket(String h, int p) throws IOException { throw new IOException("offline"); }
        public Socket createSocket(String h, int p, InetAddress a, int lp) throws IOException { throw new IOException("offline"); }
        public Socket createSocket(InetAddress h, int p) throws IOException { throw new IOException("offline"); }
        public Socket createSocket(InetAddress h, int p, InetAddress a, int lp) throws IOException { throw new IOException("offline"); }
    }
}
