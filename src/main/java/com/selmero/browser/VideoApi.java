/*
 * Static wrappers around two JSON endpoints: feed fetches one page of short videos, and resolve
 * fetches play addresses for a bvid. Both hand the request to Http.api, parse the returned data
 * string into Models objects and report through a MallApi.Cb. Any parse exception becomes the
 * fixed message 返回数据解析失败, and transport errors pass their message through unchanged.
 */
package com.selmero.browser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 视频接口：视频流 / 播放解析。 */
public final class VideoApi {
    /**
     * Private constructor; the class only offers static methods.
     */
    private VideoApi() {}

    /** 视频流；解析失败时回调错误提示。 */
    public static void feed(int page, int size, MallApi.Cb<Models.VideoFeed> cb) {
        // page and size go into the query as plain integers, with no range check here.
        Http.api("https://web.example/api/v1/videos/feed?page=" + page + "&size=" + size, new Http.DataCallback() {
            @Override public void onSuccess(String dataJson) {
                Models.VideoFeed feed = new Models.VideoFeed();
                try {
                    JSONObject d = new JSONObject(dataJson);
                    feed.page = Json.i(d, "page");
                    feed.hasMore = Json.b(d, "hasMore");
                    JSONArray arr = Json.arr(d, "list");
                    List<Models.ShortVideo> list = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        // Entries that are not JSON objects are skipped instead of failing the
                        // whole page.
                        if (o == null) continue;
                        Models.ShortVideo v = new Models.ShortVideo();
                        v.id = Json.str(o, "id");
                        v.title = Json.str(o, "title");
                        v.cover = Json.str(o, "cover");
                        v.author = Json.str(o, "author");
                        v.durationText = Json.str(o, "durationText");
                        v.playText = Json.str(o, "playText");
                        v.url = Json.str(o, "url");
                        // Videos with an empty id are dropped, so the returned list can be shorter
                        // than the server's.
                        if (!v.id.isEmpty()) list.add(v);
                    }
                    feed.list = list;
                    // ok runs inside the try, so an exception thrown by the callback is also
                    // reported through fail.
                    cb.ok(feed);
                } catch (Exception e) { cb.fail("返回数据解析失败"); }
            }
            @Override public void onError(String message) { cb.fail(message); }
        });
    }

    /** 解析播放地址（带 bvid）。 */
    public static void resolve(String bvid, MallApi.Cb<Models.VideoPlayInfo> cb) {
        // The bvid passes through Json.encode before it is placed in the query string.
        Http.api("https://web.example/api/v1/videos/resolve?bvid=" + Json.encode(bvid), new Http.DataCallback() {
            @Override public void onSuccess(String dataJson) {
                try {
                    JSONObject d = new JSONObject(dataJson);
                    Models.VideoPlayInfo info = new Models.VideoPlayInfo();
                    info.bvid = Json.str(d, "bvid", bvid);
                    info.playUrl = Json.str(d, "playUrl");
                    info.webUrl = Json.str(d, "webUrl");
                    cb.ok(info);
                } catch (Exception e) { cb.fail("返回数据解析失败"); }
            }
            @Override public void onError(String message) { cb.fail(message); }
        });
    }
}
