/*
 * Fetches novel data from a remote JSON API and turns it into Models objects: a paged list, one
 * novel's detail with its chapter index, and a single chapter's text. Each static method builds a
 * URL and hands it to Http.api. It then parses the data string passed to onSuccess and reports
 * through the caller's MallApi.Cb, either ok with the filled model or fail with a message. A parse
 * exception maps to a fixed failure message, while transport errors pass their message through
 * unchanged.
 */
package com.selmero.browser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 小说 API。
 * 端点：
 *   GET /novel/list?page=N&amp;size=N&amp;category=&amp;keyword=
 *   GET /novel/:id
 *   GET /novel/:id/:chapter
 */
public final class NovelApi {
    private NovelApi() {}

    /**
     * Query parameters page and size are always sent. Category and keyword are appended only when
     * non-null and non-empty, each passed through Json.encode first. For example, category set,
     * keyword null, page 2 and size 20 yields ?page=2&size=20&category= followed by the encoded
     * category.
     */
    public static void list(String category, String keyword, int page, int size,
                            MallApi.Cb<Models.NovelListResult> cb) {
        StringBuilder url = new StringBuilder();
        url.append("https://web.novel-reader.example/api/v1/novel/list")
                .append("?page=").append(page).append("&size=").append(size);
        if (category != null && !category.isEmpty())
            url.append("&category=").append(Json.encode(category));
        if (keyword != null && !keyword.isEmpty())
            url.append("&keyword=").append(Json.encode(keyword));
        Http.api(url.toString(), new Http.DataCallback() {
            @Override
            public void onSuccess(String dataJson) {
                Models.NovelListResult r = new Models.NovelListResult();
                try {
                    JSONObject d = new JSONObject(dataJson);
                    r.total = Json.i(d, "total");
                    r.page  = Json.i(d, "page");
                    r.size  = Json.i(d, "size");
                    JSONArray arr = Json.arr(d, "list");
                    r.list = new ArrayList<>();
                    // Entries that are not JSON objects are skipped, so r.list can hold fewer
                    // items than the array length while r.total keeps whatever figure the server
                    // sent.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        if (o == null) continue;
                        Models.NovelItem n = new Models.NovelItem();
                        n.id            = Json.i(o, "id");
                        n.title         = Json.str(o, "title");
                        n.cover         = Json.str(o, "cover");
                        n.desc          = Json.str(o, "desc");
                        n.author        = Json.str(o, "author");
                        n.category      = Json.str(o, "category");
                        n.hot           = Json.b(o, "hot");
                        n.total         = Json.i(o, "total");
                        n.latestChapter = Json.str(o, "latestChapter");
                        r.list.add(n);
                    }
                    // Category names are read with optString, so each array element becomes one
                    // string entry in r.categories.
                    JSONArray cats = Json.arr(d, "categories");
                    for (int i = 0; i < cats.length(); i++) r.categories.add(cats.optString(i));
                    cb.ok(r);
                } catch (Exception e) {
                    cb.fail("返回数据解析失败");
                }
            }
            @Override
            public void onError(String message) { cb.fail(message); }
        });
    }

    /**
     * Requests /novel/{id}. The chapters array fills d.chapters in server order, skipping
     * non-object entries, and each entry keeps only its number and title.
     */
    public static void detail(int id, MallApi.Cb<Models.NovelDetail> cb) {
        Http.api("https://web.novel-reader.example/api/v1/novel/" + id, new Http.DataCallback() {
            @Override
            public void onSuccess(String dataJson) {
                Models.NovelDetail d = new Models.NovelDetail();
                try {
                    JSONObject o = new JSONObject(dataJson);
                    d.id       = Json.i(o, "id");
                    d.title    = Json.str(o, "title");
                    d.cover    = Json.str(o, "cover");
                    d.desc     = Json.str(o, "desc");
                    d.author   = Json.str(o, "author");
                    d.category = Json.str(o, "category");
                    d.hot      = Json.b(o, "hot");
                    d.total    = Json.i(o, "total");
                    JSONArray arr = Json.arr(o, "chapters");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject co = arr.optJSONObject(i);
                        if (co == null) continue;
                        Models.NovelChapterMeta m = new Models.NovelChapterMeta();
                        m.no    = Json.i(co, "no");
                        m.title = Json.str(co, "title");
                        d.chapters.add(m);
                    }
                    cb.ok(d);
                } catch (Exception e) {
                    cb.fail("返回数据解析失败");
                }
            }
            @Override
            public void onError(String message) { cb.fail(message); }
        });
    }

    /**
     * Requests /novel/{id}/{no} and copies the chapter fields one to one. prevNo and nextNo are
     * taken as the server sends them, with no checks here.
     */
    public static void chapter(int id, int no, MallApi.Cb<Models.NovelChapter> cb) {
        Http.api("https://web.novel-reader.example/api/v1/novel/" + id + "/" + no, new Http.DataCallback() {
            @Override
            public void onSuccess(String dataJson) {
                try {
                    JSONObject o = new JSONObject(dataJson);
                    Models.NovelChapter c = new Models.NovelChapter();
                    c.id           = Json.i(o, "id");
                    c.title        = Json.str(o, "title");
                    c.no           = Json.i(o, "no");
                    c.chapterTitle = Json.str(o, "chapterTitle");
                    c.content      = Json.str(o, "content");
                    c.prevNo       = Json.i(o, "prevNo");
                    c.nextNo       = Json.i(o, "nextNo");
                    cb.ok(c);
                } catch (Exception e) {
                    cb.fail("返回数据解析失败");
                }
            }
            @Override
            public void onError(String message) { cb.fail(message); }
        });
    }
}
