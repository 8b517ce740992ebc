/*
 * Holds plain data classes with public fields and no behaviour: local records such as bookmarks,
 * history, favorites, check-ins and parcel lookups; paged results and details for novels, short
 * dramas, videos and mall products; and the remote browser configuration built from columns, site
 * cards, shortcuts, search engines and daily picks. String fields start as empty strings and list
 * fields as empty ArrayLists, so a freshly constructed object can be read or appended to before
 * anything is filled in. Numeric fields start at zero unless an initializer says otherwise.
 */
package com.selmero.browser;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据模型集合：全部为简单 POJO。
 */
public final class Models {
    private Models() {}

    /** 书签：id、name、url、category、createTime，category 默认 "other" */
    public static class Bookmark {
        /**
         * Stays 0 until whatever stores the bookmark assigns a value; nothing in this class
         * enforces uniqueness.
         */
        public int id;
        public String name = "";
        public String url = "";
        /**
         * A bookmark created without an explicit category gets "other", whereas FavoriteItem's
         * category starts empty.
         */
        public String category = "other";
        /**
         * Like the other time fields in the local records, a plain long with no unit fixed by this
         * class.
         */
        public long createTime;
    }

    /** 浏览历史：title/url/visitTime */
    public static class HistoryEntry {
        public int id;
        public String title = "";
        public String url = "";
        public long visitTime;
    }

    /** 收藏条目。 */
    public static class FavoriteItem {
        public int id;
        public String name = "";
        public String url = "";
        public String icon = "";
        /**
         * Defaults to "site", so a favorite built without setting type carries that value.
         */
        public String type = "site";
        public long time;
        public String category = "";
    }

    /** 签到记录 */
    public static class CheckinItem {
        public int id;
        public String name = "";
        public String url = "";
        public long time;
    }

    /** 快递单记录：no/code/company/stateText/lastContext/time */
    public static class PackageRecord {
        /**
         * Shares no, code, company and stateText with ExpressResult but keeps one lastContext
         * string and a time instead of the numeric state and the trace list.
         */
        public String no = "";
        public String code = "";
        public String company = "";
        public String stateText = "";
        public String lastContext = "";
        public long time;
    }

    /** 快递轨迹节点 */
    public static class ExpressTrace {
        public String time = "";
        public String context = "";
    }

    /** 快递查询结果：no/code/company/state/stateText/traces */
    public static class ExpressResult {
        public String no = "";
        public String code = "";
        public String company = "";
        /**
         * Both the numeric state and its stateText are carried here; PackageRecord keeps only the
         * text.
         */
        public int state;
        public String stateText = "";
        /**
         * Starts empty, so a result with no trace nodes iterates zero times instead of failing on
         * null.
         */
        public List<ExpressTrace> traces = new ArrayList<>();
    }

    /** 小说条目。 */
    public static class NovelItem {
        public int id;
        public String title = "";
        public String cover = "";
        public String desc = "";
        public String author = "";
        public String category = "";
        public boolean hot;
        public int total;          // 章节总数
        public String latestChapter = ""; // 最新章节标题
    }

    /** 小说列表分页结果。 */
    public static class NovelListResult {
        public List<NovelItem> list = new ArrayList<>();
        /**
         * Kept separately from list, so it can differ from list.size().
         */
        public int total;
        /**
         * page starts at 1 and size at 20, the same defaults used by DramaListResult and
         * MallProductList.
         */
        public int page = 1;
        public int size = 20;
        public List<String> categories = new ArrayList<>();
    }

    /** 小说章节元信息，仅目录用。 */
    public static class NovelChapterMeta {
        public int no;
        public String title = "";
    }

    /** 小说详情，含章节目录。 */
    public static class NovelDetail {
        public int id;
        public String title = "";
        public String cover = "";
        public String desc = "";
        public String author = "";
        public String category = "";
        public boolean hot;
        public int total;
        public List<NovelChapterMeta> chapters = new ArrayList<>();
    }

    /** 小说章节正文。 */
    public static class NovelChapter {
        public int id;
        public String title = "";   // 小说标题
        public int no;              // 章节序号
        public String chapterTitle = "";
        public String content = "";
        public int prevNo;
        public int nextNo;
    }

    /** 短剧条目。 */
    public static class DramaItem {
        /**
         * Unlike the novel models, drama ids are strings, defaulting to empty.
         */
        public String id = "";
        public String title = "";
        public String cover = "";
        public String desc = "";
        public String category = "";
        public String subCategory = "";
        public String actors = "";
        public int total;                // 总集数
        public boolean hot;
        public String updateNote = "";
        public String source = "";
    }

    /** 短剧列表分页结果。 */
    public static class DramaListResult {
        public List<DramaItem> list = new ArrayList<>();
        public int total;
        public int page = 1;
        public int size = 20;
        public List<String> subs = new ArrayList<>();
        public List<String> categories = new ArrayList<>();
        public List<String> types = new ArrayList<>();
    }

    /** 短剧详情，含剧集与播放线路。 */
    public static class DramaDetail {
        public String id = "";
        public String title = "";
        public String cover = "";
        public String desc = "";
        public String category = "";
        public String actors = "";
        public int total;
        public boolean hot;
        public String updateNote = "";
        public String source = "";
        /**
         * Episodes and play lines are two independent lists; nothing in this class links an
         * episode to a particular line.
         */
        public List<DramaEpisode> episodes = new ArrayList<>();
        public List<DramaLine> lines = new ArrayList<>();
    }

    /** 短剧播放线路。 */
    public static class DramaLine {
        /**
         * Line numbering defaults to 1, the same default as DramaPlayUrl.line.
         */
        public int no = 1;
        public String name = "";
        public int total;
    }

    /** 短剧剧集条目。 */
    public static class DramaEpisode {
        public int no;
        public String title = "";
        public String url = "";
    }

    /** 短剧播放地址。 */
    public static class DramaPlayUrl {
        public String url = "";
        /**
         * url and rawUrl are stored side by side with no relation enforced between them.
         */
        public String rawUrl = "";
        public int line = 1;
        public String title = "";
    }

    /** 短视频条目：供 App 内短视频页展示和播放。 */
    public static class ShortVideo {
        public String id = "";
        public String title = "";
        public String cover = "";
        public String author = "";
        public String durationText = "";
        public String playText = "";
        public String url = "";
    }

    /** B 站视频播放信息。 */
    public static class VideoPlayInfo {
        public String bvid = "";
        public String playUrl = "";
        public String webUrl = "";
    }

    /** 视频流分页结果。 */
    public static class VideoFeed {
        public List<ShortVideo> list = new ArrayList<>();
        public int page = 1;
        /**
         * Unlike the other paged results, this feed signals continuation with a hasMore flag
         * instead of a total count.
         */
        public boolean hasMore;
    }

    // ---------------------------------------------------------------------
    // 远程配置模型
    // ---------------------------------------------------------------------

    /** 浏览器配置：分栏、快捷方式、搜索引擎与每日推荐。 */
    public static class BrowserConfig {
        public int version = 1;
        public List<ColumnConfig> columns = new ArrayList<>();
        public List<SearchEngine> searchEngines = new ArrayList<>();
        public List<Shortcut> shortcuts = new ArrayList<>();
        public List<DailyItem> daily = new ArrayList<>();
        /**
         * The heading has a non-empty default while the subtitle starts empty, so a config that
         * sets neither still has a heading.
         */
        public String dailyTitle = "每日推荐";
        public String dailySubtitle = "";
        /**
         * Both feature switches default to true, so a BrowserConfig built with no values set has
         * both turned on.
         */
        public boolean novelEnabled = true;
        public boolean shortDramaEnabled = true;
    }

    /** 每日推荐条目。 */
    public static class DailyItem {
        public String title = "";
        public String subtitle = "";
        public String url = "";
        public String icon = "";
    }

    /** 常用快捷方式：{name,keyword,page,sites[]}。 */
    public static class Shortcut {
        public String name = "";
        public String keyword = "";
        public String page = "";
        public List<ShortcutSite> sites = new ArrayList<>();
    }

    /** 常用快捷方式下的推荐网站链接。 */
    public static class ShortcutSite {
        public String name = "";
        public String url = "";
    }

    /** 搜索引擎：{name,url,isDefault}。 */
    public static class SearchEngine {
        public String name = "";
        public String url = "";
        /**
         * Any number of engines, including none, can have isDefault set; nothing in this class
         * keeps it to exactly one.
         */
        public boolean isDefault;
    }

    /** 一节（一个分栏）：{id,name,icon,order,sites[]}。 */
    public static class ColumnConfig {
        public String id = "";
        public String name = "";
        public String icon = "";
        /**
         * Defaults to 0, so columns that never set it all share the same order value.
         */
        public int order;
        public List<SiteItem> sites = new ArrayList<>();
    }

    /** 一节里的网址卡片：{name,url,mobileUrl,icon,hot,badge}。 */
    public static class SiteItem {
        public String name = "";
        public String url = "";
        public String mobileUrl = "";
        public String icon = "";
        public boolean hot;
        public String badge = "";
    }

    /** 商品：各平台统一的字段结构。 */
    public static class MallProduct {
        public String itemId = "";
        public String title = "";
        public String shortTitle = "";
        public String subtitle = "";
        public String picUrl = "";
        /**
         * Prices and coupon values are doubles and sales a long, all starting at 0.
         */
        public double price;
        public double couponPrice;
        public double couponAmount;
        public long sales;
        public String shopName = "";
        public String couponUrl = "";
        public String tbUrl = "";
        /**
         * platform has a non-empty default, so a product built without it still names a platform.
         */
        public String platform = "taobao";
    }

    /** 商品列表分页结果，附热词与频道。 */
    public static class MallProductList {
        public List<MallProduct> list = new ArrayList<>();
        public int total;
        public int page = 1;
        public int size = 20;
        public List<String> hotWords = new ArrayList<>();
        public List<String> channelNames = new ArrayList<>();
        /**
         * channelNames and channelIds are separate lists; nothing here keeps their sizes equal.
         */
        public List<String> channelIds = new ArrayList<>();
    }

    /** 红包链接：{title,url,platform} */
    public static class RedPacket {
        public String title = "";
        public String url = "";
        public String platform = "";
    }

    /** 公告/消息：{id,type,title,content,itemId,platform,time} */
    public static class MallNotice {
        public String id = "";
        public String type = "";
        public String title = "";
        public String content = "";
        public String itemId = "";
        public String platform = "";
        /**
         * The notice time is stored as text, unlike the long time fields of the local records.
         */
        public String time = "";
    }

    /** 资源搜索条目：name/desc/url/source/updatedAt/diskType/stars */
    public static class ResourceItem {
        public String name = "";
        public String desc = "";
        public String url = "";
        public String source = "";
        /**
         * updatedAt is text as well, with no format fixed by this class.
         */
        public String updatedAt = "";
        public String diskType = "";
        public int stars;
    }
}
