/*
 * Supplies the browser's home-screen configuration by combining a copy cached in shared
 * preferences, a copy fetched over HTTP, and a built-in default. load hands back the cached copy
 * first and then lets refresh fetch again, so a caller may get onConfig twice, the second time
 * only if the fetched version is at least the cached one. fetch parses the response's data object,
 * stores it through saveCache and then reports it. parse and toJson are paired: the cache holds
 * toJson output, and parse reads it back. parsePayload falls back to defaultConfig section by
 * section whenever a list comes back empty.
 */
package com.selmero.browser;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads/parses the cloud config json, with local cache + defaults. */
public final class ConfigService {
    private ConfigService() {}

    /**
     * Receives a configuration; fromCache is true only for the copy that load reads from
     * preferences before any network call.
     */
    public interface Callback {
        void onConfig(Models.BrowserConfig config, boolean fromCache);
    }

    /**
     * Uses the application context, so the preferences handle does not depend on which Activity or
     * Service is passed in.
     */
    private static android.content.SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences("browser_config_store", Context.MODE_PRIVATE);
    }

    /**
     * Returns null both when nothing is stored and when the stored text fails to parse, so a
     * corrupt cache is handled the same as an empty one.
     */
    public static Models.BrowserConfig loadCached(Context ctx) {
        try {
            String s = prefs(ctx).getString(Const.CONFIG_CACHE_KEY, "");
            return (s == null || s.isEmpty()) ? null : parse(s);
        } catch (Exception e) { return null; }
    }

    /** Delivers the cache first (if any), then fetches a newer config from the server. */
    public static void load(final Context ctx, final Callback cb) {
        // With a cache, the caller gets the cached copy right away and refresh may deliver a
        // second one. Without a cache, exactly one delivery follows, either the fetched copy or
        // defaultConfig on failure.
        Models.BrowserConfig cached = loadCached(ctx);
        if (cached != null) {
            cb.onConfig(cached, true);
            refresh(ctx, cached.version, cb);
        } else {
            fetch(ctx, new FetchCallback() {
                public void onConfig(Models.BrowserConfig c) { cb.onConfig(c, false); }
                public void onFail() { cb.onConfig(defaultConfig(), false); }
            });
        }
    }

    /**
     * Forwards a fetched copy only when its version is not below the baseline, and an equal
     * version is still forwarded. For example, a baseline of 3 with a fetched version of 3 gives a
     * second delivery, while a fetched version of 2 is dropped. A failure delivers nothing, so the
     * caller keeps what it already has.
     */
    public static void refresh(final Context ctx, final int baselineVersion, final Callback cb) {
        fetch(ctx, new FetchCallback() {
            public void onConfig(Models.BrowserConfig c) {
                if (c.version >= baselineVersion) cb.onConfig(c, false);
            }
            public void onFail() { /* keep cached */ }
        });
    }

    /**
     * Result of one network attempt. onFail covers transport errors, a non-zero code, a missing
     * data object and parse exceptions.
     */
    public interface FetchCallback {
        void onConfig(Models.BrowserConfig config);
        void onFail();
    }

    public static void fetch(final Context ctx, final FetchCallback cb) {
        // The current time is added as the t query parameter, so each request URL is different.
        long t = System.currentTimeMillis();
        String url = "https://web.browser-config.example/api/v1/config"
                + ("https://web.browser-config.example/api/v1/config".contains("?") ? "&" : "?") + "t=" + t;
        Http.get(url, new Http.Callback() {
            @Override public void onSuccess(String body) {
                try {
                    JSONObject resp = new JSONObject(body);
                    // A response counts as valid only when code is 0 and data is a JSON object. A
                    // missing code reads as -1 and is rejected.
                    if (resp.optInt("code", -1) != 0 || resp.optJSONObject("data") == null) {
                        cb.onFail(); return;
                    }
                    Models.BrowserConfig cfg = parsePayload(resp.getJSONObject("data"));
                    // The version is read from the top level of the response, not from data, and
                    // is 0 when absent.
                    cfg.version = resp.optInt("version", 0);
                    // The copy is stored before the callback runs. saveCache may decline to store
                    // an older version, but cb still receives it.
                    saveCache(ctx, cfg);
                    cb.onConfig(cfg);
                } catch (Exception e) {
                    cb.onFail();
                }
            }
            @Override public void onError(String message) { cb.onFail(); }
        });
    }

    public static void clearCache(Context ctx) {
        // commit writes synchronously, so a loadCached right after this sees no cache.
        prefs(ctx).edit().remove(Const.CONFIG_CACHE_KEY).remove(Const.CONFIG_VERSION_KEY).commit();
    }

    private static void saveCache(Context ctx, Models.BrowserConfig cfg) {
        // The stored version is 0 when none has been saved, so the first fetched copy is always
        // written.
        int old = prefs(ctx).getInt(Const.CONFIG_VERSION_KEY, 0);
        // An older version never overwrites a newer cache. For example, a stored 5 and a fetched 4
        // leaves the cache at 5.
        if (cfg.version < old) return;
        prefs(ctx).edit()
                .putString(Const.CONFIG_CACHE_KEY, toJson(cfg).toString())
                .putInt(Const.CONFIG_VERSION_KEY, cfg.version)
                .commit();
    }

    // ---- parsing ----

    public static Models.BrowserConfig parse(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        Models.BrowserConfig c = parsePayload(o);
        // Cached text carries version at the top level beside the payload fields, which is the
        // layout toJson writes.
        c.version = Json.i(o, "version");
        return c;
    }

    private static Models.BrowserConfig parsePayload(JSONObject o) {
        Models.BrowserConfig c = new Models.BrowserConfig();
        c.columns = parseColumns(Json.arr(o, "columns"));
        c.searchEngines = parseEngines(Json.arr(o, "searchEngines"));
        c.shortcuts = parseShortcuts(Json.arr(o, "shortcuts"));
        c.daily = parseDaily(Json.arr(o, "daily"));
        c.dailyTitle = Json.str(o, "dailyTitle", "每日推荐");
        c.dailySubtitle = Json.str(o, "dailySubtitle");
        JSONObject features = Json.obj(o, "features");
        // When features is absent, both flags keep the values the new BrowserConfig starts with.
        // When features is present, each flag missing from it becomes true.
        if (features != null) {
            c.novelEnabled = features.has("novel") ? features.optBoolean("novel") : true;
            c.shortDramaEnabled = features.has("shortDrama") ? features.optBoolean("shortDrama") : true;
        }
        // Each empty section is replaced independently by the matching default. Every
        // defaultConfig call builds a fresh object, so the lists used are not shared with other
        // configs.
        if (c.columns.isEmpty()) c.columns = defaultConfig().columns;
        if (c.searchEngines.isEmpty()) c.searchEngines = defaultConfig().searchEngines;
        if (c.shortcuts.isEmpty()) c.shortcuts = defaultConfig().shortcuts;
        if (c.daily.isEmpty()) c.daily = defaultConfig().daily;
        if (c.dailyTitle.isEmpty()) c.dailyTitle = "每日推荐";
        return c;
    }

    private static List<Models.ColumnConfig> parseColumns(JSONArray arr) {
        List<Models.ColumnConfig> list = new ArrayList<Models.ColumnConfig>();
        for (int i = 0; i < arr.length(); i++) {
            // Array entries that are not JSON objects are skipped rather than failing the whole
            // parse.
            JSONObject o = arr.optJSONObject(i); if (o == null) continue;
            Models.ColumnConfig col = new Models.ColumnConfig();
            col.id = Json.str(o, "id");
            col.name = Json.str(o, "name");
            col.icon = Json.str(o, "icon");
            // order is stored as given. Columns keep the array's sequence and are not sorted here.
            col.order = Json.i(o, "order");
            JSONArray sites = Json.arr(o, "sites");
            // Non-object site entries are skipped the same way as non-object columns.
            for (int j = 0; j < sites.length(); j++) {
                JSONObject so = sites.optJSONObject(j); if (so == null) continue;
                Models.SiteItem s = new Models.SiteItem();
                s.name = Json.str(so, "name");
                s.url = Json.str(so, "url");
                s.mobileUrl = Json.str(so, "mobileUrl");
                s.icon = Json.str(so, "icon");
                s.hot = Json.b(so, "hot");
                s.badge = Json.str(so, "badge");
                col.sites.add(s);
            }
            list.add(col);
        }
        return list;
    }

    private static List<Models.SearchEngine> parseEngines(JSONArray arr) {
        List<Models.SearchEngine> list = new ArrayList<Models.SearchEngine>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i); if (o == null) continue;
            Models.SearchEngine e = new Models.SearchEngine();
            e.name = Json.str(o, "name");
            e.url = Json.str(o, "url");
            // The JSON key is default, stored in isDefault. toJson writes the same key back.
            e.isDefault = Json.b(o, "default");
            list.add(e);
        }
        return list;
    }

    private static List<Models.Shortcut> parseShortcuts(JSONArray arr) {
        List<Models.Shortcut> list = new ArrayList<Models.Shortcut>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i); if (o == null) continue;
            Models.Shortcut s = new Models.Shortcut();
            s.name = Json.str(o, "name");
            s.keyword = Json.str(o, "keyword");
            s.page = Json.str(o, "page");
            JSONArray sites = Json.arr(o, "sites");
            for (int j = 0; j < sites.length(); j++) {
                JSONObject so = sites.optJSONObject(j); if (so == null) continue;
                Models.ShortcutSite ss = new Models.ShortcutSite();
                ss.name = Json.str(so, "name");
                ss.url = Json.str(so, "url");
                s.sites.add(ss);
            }
            list.add(s);
        }
        return list;
    }

    private static List<Models.DailyItem> parseDaily(JSONArray arr) {
        List<Models.DailyItem> list = new ArrayList<Models.DailyItem>();
        for (int i = 0; i < arr.length(); i++) {
            // Daily entries have no nested list. Only the four string fields are read.
            JSONObject o = arr.optJSONObject(i); if (o == null) continue;
            Models.DailyItem d = new Models.DailyItem();
            d.title = Json.str(o, "title");
            d.subtitle = Json.str(o, "subtitle");
            d.url = Json.str(o, "url");
            d.icon = Json.str(o, "icon");
            list.add(d);
        }
        return list;
    }

    // ---- serialize ----

    public static JSONObject toJson(Models.BrowserConfig c) {
        JSONObject o = new JSONObject();
        // Everything is written inside one try. If any put throws, the remaining sections are
        // skipped and a partly filled object is returned.
        try {
            // version is written so that parse can restore it from the cache and saveCache's
            // version comparison keeps working after a reload.
            o.put("version", c.version);
            o.put("dailyTitle", c.dailyTitle);
            o.put("dailySubtitle", c.dailySubtitle);
            JSONObject features = new JSONObject();
            features.put("novel", c.novelEnabled);
            features.put("shortDrama", c.shortDramaEnabled);
            o.put("features", features);
            JSONArray cols = new JSONArray();
            for (Models.ColumnConfig col : c.columns) {
                JSONObject co = new JSONObject();
                co.put("id", col.id); co.put("name", col.name);
                co.put("icon", col.icon); co.put("order", col.order);
                JSONArray sites = new JSONArray();
                for (Models.SiteItem s : col.sites) {
                    JSONObject so = new JSONObject();
                    so.put("name", s.name); so.put("url", s.url);
                    so.put("mobileUrl", s.mobileUrl);
                    so.put("icon", s.icon); so.put("hot", s.hot);
                    so.put("badge", s.badge);
                    sites.put(so);
                }
                co.put("sites", sites);
                cols.put(co);
            }
            o.put("columns", cols);
            JSONArray engines = new JSONArray();
            for (Models.SearchEngine e : c.searchEngines) {
                JSONObject eo = new JSONObject();
                eo.put("name", e.name); eo.put("url", e.url);
                eo.put("default", e.isDefault);
                engines.put(eo);
            }
            o.put("searchEngines", engines);
            JSONArray shortcuts = new JSONArray();
            for (Models.Shortcut s : c.shortcuts) {
                JSONObject so = new JSONObject();
                so.put("name", s.name); so.put("keyword", s.keyword);
                so.put("page", s.page);
                JSONArray sites = new JSONArray();
                for (Models.ShortcutSite ss : s.sites) {
                    JSONObject sso = new JSONObject();
                    sso.put("name", ss.name); sso.put("url", ss.url);
                    sites.put(sso);
                }
                so.put("sites", sites);
                shortcuts.put(so);
            }
            o.put("shortcuts", shortcuts);
            JSONArray daily = new JSONArray();
            for (Models.DailyItem d : c.daily) {
                JSONObject dobj = new JSONObject();
                dobj.put("title", d.title); dobj.put("subtitle", d.subtitle);
                dobj.put("url", d.url); dobj.put("icon", d.icon);
                daily.put(dobj);
            }
            o.put("daily", daily);
        } catch (Exception e) { /* ignore */ }
        return o;
    }

    // ---- defaults ----

    public static Models.BrowserConfig defaultConfig() {
        Models.BrowserConfig c = new Models.BrowserConfig();
        // Version 1 means any server config at version 1 or above passes refresh's check against a
        // default baseline.
        c.version = 1;
        c.dailyTitle = "每日推荐";
        c.dailySubtitle = "每天为你挑几个去处";

        // columns
        Models.ColumnConfig ent = new Models.ColumnConfig();
        ent.id = "entertainment"; ent.name = "娱乐"; ent.icon = "play"; ent.order = 1;
        // Each row is a display name and a URL. sites derives the icon from the URL.
        ent.sites = sites(new String[][]{
                {"B站","https://www.bilibili.com"},{"腾讯视频","https://v.qq.com"},
                {"爱奇艺","https://www.iqiyi.com"},{"微博","https://weibo.com"},
                {"小红书","https://www.xiaohongshu.com"}});
        Models.ColumnConfig shop = new Models.ColumnConfig();
        shop.id = "shopping"; shop.name = "购物"; shop.icon = "cart"; shop.order = 2;
        shop.sites = sites(new String[][]{
                {"淘宝","https://www.taobao.com"},{"京东","https://www.jd.com"},
                {"拼多多","https://www.pinduoduo.com"},{"得物","https://www.dewu.com"},
                {"什么值得买","https://www.smzdm.com"}});
        Models.ColumnConfig news = new Models.ColumnConfig();
        news.id = "news"; news.name = "娱乐资讯"; news.icon = "news"; news.order = 3;
        news.sites = sites(new String[][]{
                {"今日头条","https://www.toutiao.com"},{"知乎","https://www.zhihu.com"},
                {"豆瓣","https://www.douban.com"},{"搜狐娱乐","https://yule.sohu.com"},
                {"新浪娱乐","https://ent.sina.com.cn"}});
        c.columns.add(ent); c.columns.add(shop); c.columns.add(news);

        // search engines
        Models.SearchEngine bing = new Models.SearchEngine();
        // The URL keeps a {query} placeholder for the search text. Only this engine is marked
        // default.
        bing.name = "必应"; bing.url = "https://www.bing.com/search?q={query}"; bing.isDefault = true;
        Models.SearchEngine baidu = new Models.SearchEngine();
        baidu.name = "百度"; baidu.url = "https://www.baidu.com/s?wd={query}";
        c.searchEngines.add(bing); c.searchEngines.add(baidu);

        // shortcuts
        c.shortcuts.add(shortcut("订房","订酒店","",
                new String[]{"携程","https://m.ctrip.com/webapp/hotel/"},
                new String[]{"艺龙","https://m.elong.com/"}));
        // A single String[][] is accepted directly as the varargs array, giving one site.
        c.shortcuts.add(shortcut("附近","附近美食","nearby",
                new String[][]{{"高德","https://m.amap.com/search/view/keywords={query}"}}));
        c.shortcuts.add(shortcut("抢票","抢票","",
                new String[]{"猫眼","https://m.maoyan.com/"},
                new String[]{"淘票票","https://h5.m.taobao.com/app/movie/pages/index/index.html"},
                new String[]{"大麦","https://www.damai.cn"}));
        // With no site rows, the shortcut gets an empty sites list and only its page value is set.
        c.shortcuts.add(shortcut("商城","商城","mall"));
        c.shortcuts.add(shortcut("好物","好物","hotgoods"));
        c.shortcuts.add(shortcut("外卖","外卖","",
                new String[]{"饿了么","https://h5.ele.me/"},
                new String[]{"美团外卖","https://h5.waimai.meituan.com/waimai/mindex/home"}));

        // daily
        Models.DailyItem d1 = new Models.DailyItem();
        d1.title = "今日热榜"; d1.subtitle = "全网热搜一站直达";
        d1.url = "https://s.weibo.com/top/summary"; d1.icon = "fire";
        Models.DailyItem d2 = new Models.DailyItem();
        d2.title = "好物精选"; d2.subtitle = "每天更新的省钱清单";
        d2.url = "https://www.smzdm.com/youhui/"; d2.icon = "star";
        Models.DailyItem d3 = new Models.DailyItem();
        d3.title = "本地探店"; d3.subtitle = "附近好吃好玩的口碑推荐";
        d3.url = "https://www.dianping.com/"; d3.icon = "food";
        c.daily.add(d1); c.daily.add(d2); c.daily.add(d3);
        return c;
    }

    private static List<Models.SiteItem> sites(String[][] data) {
        List<Models.SiteItem> list = new ArrayList<Models.SiteItem>();
        for (String[] row : data) {
            Models.SiteItem s = new Models.SiteItem();
            // Each row needs at least two elements, name then URL. A shorter row throws
            // ArrayIndexOutOfBoundsException.
            s.name = row[0]; s.url = row[1]; s.icon = Const.faviconOf(row[1]);
            list.add(s);
        }
        return list;
    }

    public static Models.Shortcut shortcut(String name, String keyword, String page,
                                           String[]... sites) {
        Models.Shortcut s = new Models.Shortcut();
        // A null page becomes an empty string, so readers of page never see null from this method.
        s.name = name; s.keyword = keyword; s.page = page == null ? "" : page;
        // A null varargs array is tolerated and leaves sites empty, but each row must have at
        // least two elements.
        if (sites != null) for (String[] row : sites) {
            Models.ShortcutSite ss = new Models.ShortcutSite();
            ss.name = row[0]; ss.url = row[1];
            s.sites.add(ss);
        }
        return s;
    }
}
