/*
 * Checks the app's plain rules and its network-backed helpers against canned server replies. These
 * cover resource search and ad slots, config parsing with its cache and version rules, the URL
 * predicates in Const, the Ui formatters and the Http.api reply envelope. Asynchronous calls
 * report through callbacks that append to a list or array, and each test waits on its size with
 * waitFor. Config state is seeded through store, which writes the preference keys ConfigService
 * reads. drain lets pool work and main-thread callbacks finish when no new callback is expected.
 */
package com.selmero.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends AppTest {

    /** Job 28: ResourceApi.search merges Gitee and GitHub, drops repeats, orders by stars, answers a blank keyword at once and searches every drive group unless the keyword names one; MallApi.adSlot gives a slot's product or null. */
    @Test public void publicCalls() {
        List<Object> got = new ArrayList<>();
        // The blank keyword is answered before search returns, which is why the size is checked at
        // once without waiting.
        ResourceApi.search("  ", 1, into(got));
        assertEquals(1, got.size());
        assertTrue(((List<?>) got.get(0)).isEmpty());
        ResourceApi.search("网盘", 1, into(got));
        MallApi.adSlot("/ad/mall-banner", into(got));
        MallApi.adSlot("/ad/no-such-slot", into(got));
        // The other three answers come from pool threads in any order, so the loop below sorts
        // them by type rather than by position; index 0 is the blank result.
        waitFor(() -> got.size() == 4);
        StringBuilder sb = new StringBuilder();
        Models.MallProduct ad = null;
        int nulls = 0;
        for (Object o : got.subList(1, 4)) {
            if (o instanceof List) {
                for (Object r : (List<?>) o) {
                    Models.ResourceItem it = (Models.ResourceItem) r;
                    sb.append(it.source).append(' ').append(it.name).append(' ').append(it.stars).append(' ').append(it.diskType).append('\n');
                }
            } else if (o == null) {
                nulls++;
            } else if (o instanceof String) {
                // into turns each failure into a "fail ..." string, so any string here means a
                // call failed.
                throw new AssertionError(o);
            } else {
                ad = (Models.MallProduct) o;
            }
        }
        // Hits from both sources form one list ordered by stars, 5400 down to 88, whatever source
        // or drive type each came from.
        assertEquals("GitHub awesome-netdisk 5400 百度网盘\nGitee netdisk-books 1820 百度网盘\nGitee movie-links 960 百度网盘\n"
                + "GitHub quark-share 640 夸克网盘\nGitee course-share 415 夸克网盘\nGitHub hd-clips 300 夸克网盘\nGitee pan-search 88 百度网盘\n", sb.toString());
        // The unknown slot answers ok(null) rather than fail.
        assertEquals(1, nulls);
        assertEquals("tb1005", ad.itemId);
        assertEquals("每日坚果 混合果仁 30 袋装", ad.title);
        List<String> asked = new CopyOnWriteArrayList<>();
        // Each request's query string is recorded while the block runs, so the count below shows
        // how many requests one search makes.
        respond(uri -> { asked.add(uri.getQuery()); return null; }, () -> {
            ResourceApi.search("2012", 1, into(got));
            waitFor(() -> got.size() == 5);
        });
        // A keyword that names no drive group searches every group, which comes to eight requests
        // here.
        assertEquals(8, asked.size());
    }

    /** ConfigService: per-section defaults, a broken cache counts as none, an equal server version is delivered again, an older one is neither delivered nor saved. */
    @Test public void configCacheVersionAndDefaults() throws Exception {
        // The empty dailyTitle falls back to its default, an absent feature flag stays on, the
        // single shortcut given is the whole list, and sections missing from the JSON come from
        // the default config.
        Models.BrowserConfig p = ConfigService.parse("{\"version\":7,\"dailyTitle\":\"\",\"features\":{\"novel\":false},\"shortcuts\":[{\"name\":\"甲\",\"page\":\"mall\"}]}");
        assertEquals(7, p.version);
        assertEquals("每日推荐", p.dailyTitle);
        assertFalse(p.novelEnabled);
        assertTrue(p.shortDramaEnabled);
        assertEquals(1, p.shortcuts.size());
        assertEquals("mall", p.shortcuts.get(0).page);
        assertEquals("B站", p.columns.get(0).sites.get(0).name);
        assertEquals("https://www.bing.com/search?q={query}", p.searchEngines.get(0).url);
        assertEquals(3, p.daily.size());
        // Unparseable cache text makes loadCached return null, the same as having no cache.
        store("{broken", 0);
        assertNull(ConfigService.loadCached(app));
        List<String> seen = new ArrayList<>();
        ConfigService.Callback cb = (c, fromCache) -> seen.add(c.version + " " + fromCache + " " + c.dailySubtitle);
        // With no usable cache only the server copy (version 3) arrives, so the callback runs once
        // with fromCache false.
        ConfigService.load(app, cb);
        waitFor(() -> seen.size() == 1);
        assertEquals("3 false 今天的好物与好文", seen.get(0));
        // The cache now holds version 3. It is delivered first, then the server's equal version is
        // delivered again.
        ConfigService.load(app, cb);
        waitFor(() -> seen.size() == 3);
        assertEquals("3 true 今天的好物与好文", seen.get(1));
        assertEquals("3 false 今天的好物与好文", seen.get(2));
        Models.BrowserConfig newer = ConfigService.defaultConfig();
        newer.version = 9;
        store(ConfigService.toJson(newer).toString(), 9);
        ConfigService.load(app, cb);
        // No further callback is expected, so drain replaces a wait on the count and lets the
        // server request finish first.
        drain();
        assertEquals(4, seen.size());
        assertEquals("9 true 每天为你挑几个去处", seen.get(3));
        // The older server copy did not overwrite the cached version 9.
        assertEquals("每天为你挑几个去处", ConfigService.loadCached(app).dailySubtitle);
    }

    /** Const: what counts as an address, the mobile URL map, video links and ad requests. */
    @Test public void constRules() {
        // A bare domain, an upper-case scheme and a domain with a space in its path are addresses;
        // words, text with spaces and a dotted version string are not.
        assertTrue(Const.isUrl("jd.com") && Const.isUrl("HTTPS://x") && Const.isUrl("m.example.com/a b"));
        assertFalse(Const.isUrl("红烧肉 做法") || Const.isUrl("v1.2") || Const.isUrl("hello"));
        // Known desktop hosts map to mobile hosts with path and query kept; other hosts come back
        // unchanged, and null stays null.
        assertEquals("https://m.jd.com/item?id=1", Const.toMobileUrl("https://www.jd.com/item?id=1"));
        assertEquals("https://m.weibo.cn/u/1", Const.toMobileUrl("https://www.weibo.com/u/1"));
        assertEquals("https://v.qq.com", Const.toMobileUrl("https://v.qq.com"));
        assertNull(Const.toMobileUrl(null));
        // The extension is matched at the end of the path, ignoring case, query and fragment; a
        // video extension elsewhere in the path does not count.
        assertTrue(Const.isVideoUrl("https://a.example/v/1.MP4?t=3#x") && Const.isVideoUrl("https://a.example/live.m3u8#t"));
        assertFalse(Const.isVideoUrl("https://a.example/mp4/page.html") || Const.isVideoUrl("https://a.example/x.mp4.html") || Const.isVideoUrl(null));
        // Ad rules match the host without regard to case and also match text in the query.
        assertTrue(Const.isAdRequest("https://Pos.Baidu.com/s?x") && Const.isAdRequest("https://cdn.example/lib.js?ref=cnzz.com"));
        assertFalse(Const.isAdRequest("https://www.baidu.com/") || Const.isAdRequest(null));
    }

    /** Ui formatters: money decimals, counts in 万, and cut with an ellipsis. */
    @Test public void formatters() {
        // 12 loses its decimals, 12.34 and 0.5 keep one, and 15000.7 is rounded to a whole number.
        assertArrayEquals(new String[] {"12", "12.3", "0.5", "15001"},
                new String[] {Ui.fmtMoney(12), Ui.fmtMoney(12.34), Ui.fmtMoney(0.5), Ui.fmtMoney(15000.7)});
        // 9999 is printed as is; 12345 becomes 1.2万, and 99999 rounds to 10.0万 rather than moving
        // up a unit.
        assertArrayEquals(new String[] {"9999", "1.2万", "10.0万"}, new String[] {Ui.fmtCount(9999), Ui.fmtCount(12345), Ui.fmtCount(99999)});
        // Longer text keeps its first four chars plus an ellipsis, text at the limit is unchanged,
        // and null becomes empty.
        assertArrayEquals(new String[] {"abcd…", "abcd", ""}, new String[] {Ui.cut("abcdef", 4), Ui.cut("abcd", 4), Ui.cut(null, 3)});
    }

    /** Http.api: code 0 with a data object passes data on; else the server's message, a default text, a parse error or the HTTP status. */
    @Test public void apiEnvelope() {
        String[] urls = {"https://web.mall.example/api/v1/mall/product/tb1001?platform=taobao",
            "https://web.mall.example/api/v1/mall/product/zz?platform=taobao", "https://gitee.com/api/v5/search/repositories?q=x",
            "https://web.example/pages/read-mode.html", "https://web.mall.example/api/v1/nothing"};
        String[] got = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            final int k = i;
            Http.api(urls[i], new Http.DataCallback() {
                @Override public void onSuccess(String dataJson) {
                    try { got[k] = "data " + new JSONObject(dataJson).getString("itemId"); } catch (Exception e) { got[k] = "bad data"; }
                }
                @Override public void onError(String message) { got[k] = message; }
            });
        }
        // A slot stays null until its callback runs, so this waits for all five answers.
        waitFor(() -> !Arrays.asList(got).contains(null));
        assertArrayEquals(new String[] {"data tb1001", "商品不存在或已下架", "接口返回异常", "返回数据解析失败", "服务异常（404）"}, got);
    }

    /**
     * commit writes synchronously, so the next ConfigService read sees both the cache text and its
     * version.
     */
    private void store(String cache, int version) {
        app.getSharedPreferences("browser_config_store", 0).edit()
                .putString("browser_config_cache", cache).putInt("browser_config_version", version).commit();
    }

    /**
     * Adapts MallApi.Cb to a shared list: a value is added as is, a failure as "fail " plus its
     * message.
     */
    private static <T> MallApi.Cb<T> into(List<Object> out) {
        return new MallApi.Cb<T>() {
            @Override public void ok(T value) { out.add(value); }
            @Override public void fail(String message) { out.add("fail " + message); }
        };
    }

    /**
     * Parks four pool tasks on a five-party barrier with this thread, so it returns only once four
     * of them run at the same time. If the pool has four threads, that means earlier tasks there
     * have finished. The main looper is then idled so their posted callbacks are delivered.
     */
    private static void drain() throws Exception {
        CyclicBarrier all = new CyclicBarrier(5);
        for (int i = 0; i < 4; i++) Http.runOnPool(() -> { try { all.await(); } catch (Exception e) { throw new RuntimeException(e); } });
        // Throws TimeoutException if the four tasks are not all waiting within 15 seconds.
        all.await(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
