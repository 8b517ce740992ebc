/*
 * Holds the app's shared styling values (ARGB colour ints, sizes, spacing, corner radii, font
 * sizes), the keys and endpoints used for local storage, feature toggles and network calls, and a
 * few stateless string helpers. The helpers work on raw URL strings and do not parse them into URI
 * objects. toMobileUrl swaps desktop hosts for mobile ones from a pair table. hostOf and faviconOf
 * derive a host and an icon address. isUrl decides whether typed input is an address, while
 * isVideoUrl and isAdRequest classify request URLs by file suffix and by substring match against a
 * host list.
 */
package com.selmero.browser;

import android.graphics.Color;

/**
 * 全局常量与纯逻辑工具：配色/尺寸/圆角/间距、
 * 本地 KEY、广告屏蔽/移动 UA/视频识别、手机版网址替换。
 */
public final class Const {
    /**
     * The private constructor stops instances from being created; every member is static.
     */
    private Const() {}

    // ===== 颜色 =====
    public static final int PRIMARY = 0xFFFF5A1F;
    public static final int PRIMARY_DARK = 0xFFE84E15;
    public static final int PRIMARY_LIGHT = 0xFFFFF1EA;
    public static final int PRIMARY_START = 0xFFFF5A1F;
    public static final int PRIMARY_END = 0xFFFF8A3D;
    public static final int WARNING = 0xFFF59E0B;
    public static final int DANGER = 0xFFEF4444;
    public static final int TEXT_PRIMARY = 0xFF0F172A;
    public static final int TEXT_SECONDARY = 0xFF64748B;
    public static final int TEXT_TERTIARY = 0xFF5F6B7C;
    public static final int TEXT_PLACEHOLDER = 0xFF6B7789;
    public static final int SURFACE = 0xFFFFFFFF;
    public static final int BG = 0xFFF7F8FA;
    public static final int DIVIDER = 0xFFEDF0F4;
    /**
     * Unlike the opaque colours around it, the high alpha byte here is below 0xFF, so this colour
     * is translucent; the same holds for SHADOW.
     */
    public static final int MASK = 0x73101828;
    public static final int PRESSED = 0xFFF8FAFC;
    public static final int SHADOW = 0x0F0F172A;
    public static final int INPUT_BG = 0xFFF1F5F9;
    public static final int COUPON_RED = 0xFFE11D48;
    public static final int SUCCESS = 0xFF16A34A;

    // ===== 尺寸 =====
    public static final int HEIGHT_HEADER = 48, HEIGHT_BUTTON = 40, HEIGHT_INPUT = 40,
            HEIGHT_TAG = 24, HEIGHT_CHAPTER_ROW = 44, HEIGHT_BOTTOM_BAR = 56,
            HEIGHT_LIST_ROW = 64, SIZE_BUTTON_SM = 36,
            SIZE_SITE_ICON = 48, SIZE_ICON_SM = 22, SIZE_ICON_MD = 28, SIZE_ICON_LG = 32;

    // ===== 间距 =====
    public static final int SPACE_XS = 4, SPACE_SM = 8, SPACE_MD = 12, SPACE_LG = 16,
            SPACE_XL = 20, SPACE_2XL = 24, SPACE_3XL = 32;

    // ===== 圆角 =====
    public static final int RADIUS_INPUT = 10, RADIUS_BUTTON = 10, RADIUS_CARD = 16,
            RADIUS_IMAGE = 12, RADIUS_SITE_ICON = 12, RADIUS_TAG = 6, RADIUS_PILL = 999;

    // ===== 字号 =====
    public static final float FONT_XS=11, FONT_SM=12, FONT_NOTE=13, FONT_MD=14, FONT_LG=16, FONT_XL=18, FONT_2XL=22, FONT_3XL=28;

    // ===== 本地 KEY =====
    public static final String DEFAULT_SEARCH_URL = "https://www.bing.com/search?q={query}";
    /**
     * These strings are storage key names, not values; renaming one makes data saved under the old
     * name unreachable.
     */
    public static final String FAVORITE_KEY = "browser_favorites";
    public static final String PLAYBACK_KEY = "browser_video_progress";
    public static final String BOOKMARK_KEY = "browser_bookmarks";
    public static final String HISTORY_KEY = "browser_history";
    public static final String SETTINGS_KEY = "browser_settings";
    public static final String FAVORITE_CATEGORIES_KEY = "browser_favorite_categories";
    public static final String NOVEL_PROGRESS_KEY = "browser_novel_progress";
    public static final String PACKAGE_KEY = "browser_packages";
    public static final String CHECKIN_KEY = "browser_checkins";
    public static final String NOTICE_SEEN_KEY = "browser_notice_seen";
    public static final String CUSTOM_NAV_KEY = "browser_custom_nav";
    public static final String READER_PREF_KEY = "browser_reader_pref";
    public static final String CONFIG_VERSION_KEY = "browser_config_version";
    public static final String CONFIG_CACHE_KEY = "browser_config_cache";
    public static final int MAX_HISTORY_COUNT = 200;
    /**
     * Toggle names sit apart from the storage keys above and are plain identifiers without the
     * shared prefix.
     */
    public static final String TOGGLE_SHORT_DRAMA = "userShortDrama";
    public static final String TOGGLE_NOVEL = "userNovel";
    public static final String TOGGLE_AD_BLOCK = "adBlock";
    public static final String TOGGLE_PRIVACY = "privacyAgreed";
    public static final String CONFIG_API_URL = "https://web.mall-browser.example/api/v1/config";
    public static final String API_BASE_URL = "https://web.mall-browser.example/api/v1";
    public static final String DRAMA_URL = "https://bbs.mall-browser.example/plugin.php?id=video&mobile=no";
    public static final String MOBILE_UA = "Mozilla/5.0 (Linux; Android 14; ALN-AL00) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.6478.134 Mobile Safari/537.36";

    // ===== 阅读模式 =====
    public static final int READER_BG = 0xFFFBF7EF;
    public static final int READER_TEXT = 0xFF1F2937;
    public static final int READER_NIGHT_BG = 0xFF101114;
    public static final int READER_NIGHT_TEXT = 0xFFC3C6CC;

    // ===== 工具：手机版网址替换（移动端适配表）=====
    private static final String[][] MOBILE_MAP = {
        {"www.taobao.com","m.taobao.com"},{"www.jd.com","m.jd.com"},
        {"www.pinduoduo.com","mobile.pinduoduo.com"},{"www.dewu.com","m.dewu.com"},
        {"www.smzdm.com","m.smzdm.com"},{"www.baidu.com","m.baidu.com"},
        {"www.bilibili.com","m.bilibili.com"},{"www.zhihu.com","www.zhihu.com"},
        {"www.weibo.com","m.weibo.cn"},{"www.xiaohongshu.com","www.xiaohongshu.com"},
        {"www.toutiao.com","m.toutiao.com"},{"www.163.com","m.163.com"},
        {"www.sina.com.cn","m.sina.com.cn"},{"www.sohu.com","m.sohu.com"},
        {"www.maoyan.com","m.maoyan.com"},{"www.ctrip.com","m.ctrip.com"},
        {"www.elong.com","m.elong.com"},{"www.amap.com","m.amap.com"}
    };
    public static String toMobileUrl(String url) {
        if (url == null || url.isEmpty()) return url;
        for (String[] pair : MOBILE_MAP) {
            // String.replace rewrites every occurrence of the host, including any copy in the path
            // or query. Pairs that map a host to itself leave the URL unchanged but still end the
            // scan.
            if (url.contains(pair[0])) return url.replace(pair[0], pair[1]);
        }
        return url;
    }

    /** URL→域名（截到首个 / ? # 之前） */
    public static String hostOf(String url) {
        // Returns an empty string rather than null, so callers such as faviconOf can test with
        // isEmpty.
        if (url == null || url.isEmpty()) return "";
        // Only the text after the first "://" is kept, so a URL without a scheme is treated as if
        // it starts at the host.
        String u = url; int p = u.indexOf("://"); if (p >= 0) u = u.substring(p + 3);
        u = u.split("[/?#]", 2)[0];
        return u;
    }
    /** URL→站点 favicon */
    public static String faviconOf(String url) {
        // Always builds an https address at the site root, even when the source URL used http.
        String h = hostOf(url); return h.isEmpty() ? "" : "https://" + h + "/favicon.ico";
    }

    /** 判断输入是否可作为网址（http(s) 开头 或 形如 domain.tld） */
    public static boolean isUrl(String input) {
        return input.matches("(?i)^https?://.*") || input.matches("^[a-zA-Z0-9-]+\\.+[a-zA-Z]{2,}.*");
    }

    // ===== 视频直链识别 =====
    public static boolean isVideoUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        // The query is cut first and the fragment second, so "v.MP4#t?x" reduces to "v.mp4".
        // Lowercasing makes the suffix test case-insensitive.
        String u = url; int q = u.indexOf('?'); if (q >= 0) u = u.substring(0, q);
        q = u.indexOf('#'); if (q >= 0) u = u.substring(0, q);
        u = u.toLowerCase();
        // Only the path ending counts; streams served without one of these extensions are not
        // recognised.
        return u.endsWith(".mp4") || u.endsWith(".m3u8") || u.endsWith(".webm") || u.endsWith(".flv")
            || u.endsWith(".mkv") || u.endsWith(".mov") || u.endsWith(".m4v") || u.endsWith(".avi");
    }

    // ===== 需拦截的常见广告域名 =====
    private static final String[] AD_HOSTS = {
        "doubleclick.net","googlesyndication.com","googleadservices.com","google-analytics.com",
        "googletagmanager.com","pos.baidu.com","cpro.baidu.com","hm.baidu.com","tanx.com",
        "mmstat.com","cnzz.com","umeng.com","umengcloud.com","outbrain.com","taboola.com",
        "popads.net","propellerads.com","adsterra","exoclick.com","juicyads.com","adnxs.com",
        "adsrvr.org","rubiconproject.com","pubmatic.com","openx.net","criteo.com","criteo.net",
        "smartadserver.com","applovin.com","unityads.unity3d.com","vungle.com","chartbeat.com",
        "scorecardresearch.com","quantserve.com","51.la","51yes.com"
    };
    /**
     * Matching is by substring over the whole lowercased URL rather than the host alone. A listed
     * name appearing in a path or query also counts. An entry without a suffix, such as
     * "adsterra", matches any URL containing that word.
     */
    public static boolean isAdRequest(String url) {
        if (url == null || url.isEmpty()) return false;
        String u = url.toLowerCase();
        for (String h : AD_HOSTS) if (u.contains(h)) return true;
        return false;
    }

    /** 半透明色工具：alpha(color, 不透明度0-255) */
    public static int alpha(int c, int a) { return Color.argb(a, Color.red(c), Color.green(c), Color.blue(c)); }
}
