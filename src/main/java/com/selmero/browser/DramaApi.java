/*
 * Builds request URLs for the film and TV list, detail and play endpoints, passes each one to
 * Http.api, and turns the returned data JSON into Models objects. Each onSuccess parses inside a
 * try and reports through MallApi.Cb: a parsed model goes to ok, while any parse exception becomes
 * a fixed parse-failure message sent to fail. Transport errors from onError are passed straight to
 * fail with their own message. list() relies on parseItem() for each entry and on fillStrings()
 * for the filter lists.
 */
package com.selmero.browser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Typed wrappers over the 影视 endpoints. Each callback parses the returned
 * data JSON into models in {@link Models}.
 */
public final class DramaApi {
    /**
     * Private constructor: the class only holds static request methods.
     */
    private DramaApi() {}

    /** /api/v1/drama/list - search/filter 影视. */
    public static void list(String category, String keyword, int page, int size,
                            String sub, String type, MallApi.Cb<Models.DramaListResult> cb) {
        // page and size are always sent as plain integers, for example page=2&size=20; the text
        // filters below are appended only when non-null and non-empty, with their values encoded.
        StringBuilder url = new StringBuilder("https://api.streamhub.example/api/v1/drama/list?page=" + page + "&size=" + size);
        if (category != null && !category.isEmpty()) url.append("&category=").append(Json.encode(category));
        if (sub != null && !sub.isEmpty()) url.append("&sub=").append(Json.encode(sub));
        if (type != null && !type.isEmpty()) url.append("&type=").append(Json.encode(type));
        if (keyword != null && !keyword.isEmpty()) url.append("&keyword=").append(Json.encode(keyword));
        // The callback runs when Http.api delivers the response; list() itself returns right away.
        Http.api(url.toString(), new Http.DataCallback() {
            @Override public void onSuccess(String dataJson) {
                Models.DramaListResult result = new Models.DramaListResult();
                try {
                    JSONObject d = new JSONObject(dataJson);
                    // Json.i reads total, page and size from the data object; a caller such as
                    // DramaActivity compares total with its item count to decide whether more
                    // pages remain.
                    result.total = Json.i(d, "total");
                    result.page = Json.i(d, "page");
                    result.size = Json.i(d, "size");
                    JSONArray arr = Json.arr(d, "list");
                    List<Models.DramaItem> list = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        // Array entries that are not JSON objects are skipped, so list can be
                        // shorter than the raw array.
                        if (o != null) list.add(parseItem(o));
                    }
                    result.list = list;
                    // Appends to the lists already held by the new result, so each response starts
                    // from that fresh object's contents.
                    fillStrings(result.subs, Json.arr(d, "subs"));
                    fillStrings(result.categories, Json.arr(d, "categories"));
                    fillStrings(result.types, Json.arr(d, "types"));
                    // ok runs inside the try, so an exception thrown from the callback also
                    // reaches the catch and results in a fail call.
                    cb.ok(result);
                } catch (Exception e) {
                    cb.fail("返回数据解析失败");
                }
            }
            @Override public void onError(String message) { cb.fail(message); }
        });
    }

    /** Convert one JSON object into a DramaItem. */
    public static Models.DramaItem parseItem(JSONObject o) {
        // Every field goes through the Json helpers by key; subCategory is filled here but not by
        // detail().
        Models.DramaItem item = new Models.DramaItem();
        item.id = Json.str(o, "id");
        item.title = Json.str(o, "title");
        item.cover = Json.str(o, "cover");
        item.desc = Json.str(o, "desc");
        item.category = Json.str(o, "category");
        item.subCategory = Json.str(o, "subCategory");
        item.actors = Json.str(o, "actors");
        item.total = Json.i(o, "total");
        item.hot = Json.b(o, "hot");
        item.updateNote = Json.str(o, "updateNote");
        item.source = Json.str(o, "source");
        return item;
    }

    /** /api/v1/drama/:id - one drama with episodes and lines. */
    public static void detail(String id, MallApi.Cb<Models.DramaDetail> cb) {
        // The id is encoded into the path segment rather than sent as a query parameter.
        Http.api("https://api.streamhub.example/api/v1/drama/" + Json.encode(id), new Http.DataCallback() {
            @Override public void onSuccess(String dataJson) {
                Models.DramaDetail d = new Models.DramaDetail();
                try {
                    JSONObject o = new JSONObject(dataJson);
                    d.id = Json.str(o, "id");
                    d.title = Json.str(o, "title");
                    d.cover = Json.str(o, "cover");
                    d.desc = Json.str(o, "desc");
                    d.category = Json.str(o, "category");
                    d.actors = Json.str(o, "actors");
                    d.total = Json.i(o, "total");
                    d.hot = Json.b(o, "hot");
                    d.updateNote = Json.str(o, "updateNote");
                    d.source = Json.str(o, "source");
                    JSONArray eps = Json.arr(o, "episodes");
                    for (int i = 0; i < eps.length(); i++) {
                        JSONObject eo = eps.optJSONObject(i);
                        // Non-object entries are skipped, so episodes keeps only entries that
                        // parsed.
                        if (eo == null) continue;
                        Models.DramaEpisode e = new Models.DramaEpisode();
                        e.no = Json.i(eo, "no");
                        e.title = Json.str(eo, "title");
                        e.url = Json.str(eo, "url");
                        d.episodes.add(e);
                    }
                    JSONArray lines = Json.arr(o, "lines");
                    for (int i = 0; i < lines.length(); i++) {
                        JSONObject lo = lines.optJSONObject(i);
                        if (lo == null) continue;
                        Models.DramaLine l = new Models.DramaLine();
                        l.no = Json.i(lo, "no");
                        l.name = Json.str(lo, "name");
                        l.total = Json.i(lo, "total");
                        d.lines.add(l);
                    }
                    cb.ok(d);
                } catch (Exception e) {
                    cb.fail("返回数据解析失败");
                }
            }
            @Override public void onError(String message) { cb.fail(message); }
        });
    }

    /** /api/v1/drama/play?id=&no=&line= - resolve the playable url. */
    public static void playUrl(String id, int no, int line, MallApi.Cb<Models.DramaPlayUrl> cb) {
        // Episode number and line are sent as plain integers; only the id is encoded.
        String url = "https://api.streamhub.example/api/v1/drama/play?id=" + Json.encode(id)
                + "&no=" + no + "&line=" + line;
        Http.api(url, new Http.DataCallback() {
            @Override public void onSuccess(String dataJson) {
                try {
                    JSONObject o = new JSONObject(dataJson);
                    Models.DramaPlayUrl p = new Models.DramaPlayUrl();
                    p.url = Json.str(o, "url");
                    p.rawUrl = Json.str(o, "rawUrl");
                    p.line = o.has("line") ? Json.i(o, "line") : line;
                    p.title = Json.str(o, "title");
                    cb.ok(p);
                } catch (Exception e) {
                    cb.fail("返回数据解析失败");
                }
            }
            @Override public void onError(String message) { cb.fail(message); }
        });
    }

    /** Copy every element of a JSON array of strings onto the target list. */
    private static void fillStrings(List<String> target, JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            // optString converts each element to a string instead of skipping it, and duplicates
            // are kept, so callers filter what they display.
            target.add(arr.optString(i));
        }
    }
}
