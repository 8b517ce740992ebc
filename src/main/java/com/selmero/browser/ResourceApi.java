/*
 * Searches the public Gitee and GitHub repository-search APIs for a keyword paired with
 * cloud-drive names, and returns one merged, star-sorted list through a callback on the main
 * thread. search picks which of the four drive groups to query. It runs a Gitee and a GitHub
 * request for each group on a small thread pool. It then reads the results back in submission
 * order through resultOrEmpty and collect, which drop repeated URLs and tag each item with a drive
 * type. SUFFIXES and TYPES are parallel arrays indexed by the same group number.
 */
package com.selmero.browser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资源搜索：对接 Gitee + GitHub（公开 API，无需鉴权）。
 * 同时用百度网盘 / 阿里云盘 / 夸克网盘 / 123 云盘多种关键词组合，
 * 聚合分享，去重，按 star 排序。
 */
public final class ResourceApi {

    private ResourceApi() {}

    /**
     * A null or blank keyword gets an empty list at once on the calling thread, with no network
     * work and no main-thread post. page is passed unchanged to both APIs.
     */
    public static void search(String keyword, int page,
                              MallApi.Cb<List<Models.ResourceItem>> cb) {
        if (keyword == null || keyword.trim().isEmpty()) {
            cb.ok(new ArrayList<Models.ResourceItem>());
            return;
        }
        final String kw = keyword.trim();
        List<Integer> matched = new ArrayList<>();
        final String kwLower = kw.toLowerCase();
        for (int i = 0; i < SUFFIXES.length; i++) {
            // A group matches on its full name or its name without 网盘/云盘, so "百度资源" targets
            // only group 0 and "123资源" only group 3.
            if (kwLower.contains(SUFFIXES[i]) || kwLower.contains(SUFFIXES[i].substring(0, SUFFIXES[i].length() - 2))) {
                matched.add(i);
            }
        }
        // 没命中任何 → 全部线路；命中 → 只搜对应组
        final List<Integer> targets = matched.isEmpty()
                ? Arrays.asList(0, 1, 2, 3) : matched;
        // Each call creates its own 4-thread pool. With no group matched that is 8 tasks (4 groups
        // × 2 sources), so the pool runs four at a time.
        Http.runOnPool(() -> {
            ExecutorService pool = Executors.newFixedThreadPool(4);
            List<Future<List<Models.ResourceItem>>> futures = new ArrayList<>();
            for (Integer idx : targets) {
                // For example, keyword "电影" and group 2 give the query "电影 夸克网盘".
                String q = kw + " " + SUFFIXES[idx];
                futures.add(pool.submit(() -> gitee(q, page)));
                futures.add(pool.submit(() -> github(q, page)));
            }
            Set<String> seen = new LinkedHashSet<>();
            List<Models.ResourceItem> merged = new ArrayList<>();
            // k follows the submission order above: even slots are Gitee and odd slots are GitHub
            // for the same group. Each pair of reads therefore lines up with its TYPES hint.
            int k = 0;
            for (Integer idx : targets) {
                collect(resultOrEmpty(futures, k++), TYPES[idx], seen, merged);
                collect(resultOrEmpty(futures, k++), TYPES[idx], seen, merged);
            }
            // Shutdown comes only after every future has been read, so no queued request is
            // cancelled.
            pool.shutdown();
            // Sorts by stars descending. List.sort is stable, so items with equal stars keep their
            // collection order.
            merged.sort((a, b) -> b.stars - a.stars);
            Http.postMain(() -> cb.ok(merged));
        });
    }

    /**
     * Blocks until the task finishes. Any failure, including interruption, becomes an empty list,
     * so one failed source does not drop the others.
     */
    private static List<Models.ResourceItem> resultOrEmpty(List<Future<List<Models.ResourceItem>>> futures, int i) {
        try { return futures.get(i).get(); }
        catch (Exception e) { return new ArrayList<>(); }
    }

    // ---------- Gitee ----------
    private static List<Models.ResourceItem> gitee(String keyword, int page) {
        // Asks for up to 20 repositories per page, highest stars_count first.
        String url = "https://gitee.com/api/v5/search/repositories?q=" + enc(keyword)
                + "&page=" + page + "&per_page=20&sort=stars_count&order=desc";
        String body = Http.getSync(url);
        List<Models.ResourceItem> out = new ArrayList<>();
        // A null body yields an empty list. A parse error part-way through keeps the items already
        // read.
        if (body == null) return out;
        try {
            JSONArray arr = new JSONObject(body).optJSONArray("repositories");
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Models.ResourceItem it = new Models.ResourceItem();
                it.name = Json.str(o, "name");
                it.desc = Json.str(o, "description");
                it.url = Json.str(o, "html_url");
                it.stars = Json.i(o, "stars_count");
                it.source = "Gitee";
                it.updatedAt = Json.str(o, "updated_at");
                out.add(it);
            }
        } catch (Exception ignored) {}
        return out;
    }

    // ---------- GitHub ----------
    private static List<Models.ResourceItem> github(String keyword, int page) {
        // GitHub names its sort key "stars" and its count "stargazers_count", where Gitee uses
        // "stars_count".
        String url = "https://api.github.com/search/repositories?q=" + enc(keyword)
                + "&page=" + page + "&per_page=20&sort=stars&order=desc";
        String body = Http.getSync(url);
        List<Models.ResourceItem> out = new ArrayList<>();
        if (body == null) return out;
        try {
            JSONArray arr = new JSONObject(body).optJSONArray("items");
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Models.ResourceItem it = new Models.ResourceItem();
                it.name = Json.str(o, "name");
                it.desc = Json.str(o, "description");
                it.url = Json.str(o, "html_url");
                it.stars = Json.i(o, "stargazers_count");
                it.source = "GitHub";
                it.updatedAt = Json.str(o, "updated_at");
                out.add(it);
            }
        } catch (Exception ignored) {}
        return out;
    }

    // ---------- 工具 ----------
    private static final String[] SUFFIXES = { "百度网盘", "阿里云盘", "夸克网盘", "123云盘" };
    private static final String[] TYPES    = { "百度网盘", "阿里云盘", "夸克网盘", "123云盘" };

    /**
     * The first occurrence of a URL wins, so a repository returned by several group queries takes
     * its hint from the earliest group in targets order.
     */
    private static void collect(List<Models.ResourceItem> src, String hint,
                                Set<String> seen, List<Models.ResourceItem> merged) {
        for (Models.ResourceItem it : src) {
            if (it.url.isEmpty() || seen.contains(it.url)) continue;
            seen.add(it.url);
            it.diskType = guessDisk(it.desc, hint);
            merged.add(it);
        }
    }

    /**
     * Checks run in a fixed order and the first match wins. For example, "百度 quark" gives 百度网盘,
     * and any description containing "123" gives 123云盘. The hint is used only when nothing
     * matches.
     */
    private static String guessDisk(String desc, String hint) {
        String d = desc == null ? "" : desc.toLowerCase();
        if (d.contains("百度") || d.contains("baidu") || d.contains("pan.baidu")) return "百度网盘";
        if (d.contains("阿里") || d.contains("aliyundrive") || d.contains("alipan")) return "阿里云盘";
        if (d.contains("夸克") || d.contains("quark")) return "夸克网盘";
        if (d.contains("123") || d.contains("123pan")) return "123云盘";
        return hint;
    }

    /**
     * Encoding keeps spaces and Chinese characters valid in the query string; a space becomes "+".
     */
    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (java.io.UnsupportedEncodingException e) { return s; }
    }
}
