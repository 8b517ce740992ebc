/*
 * Wraps the network-drive resource endpoints. search fetches a list of items for a keyword and
 * drive type; save posts a title and link and gets one item back. Both go through Http with a
 * DataCallback, turn the data JSON into Item objects with parseItem, and report a parse error to
 * the caller's fail with a fixed message.
 */
package com.selmero.browser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网盘资源搜索与获取接口封装。
 */
public final class DuopanApi {
    private DuopanApi() {}

    /** 搜索引擎标签与网盘类型，两组按下标一一对应。 */
    public static final String[] ENGINES = { "夸克", "百度", "UC", "迅雷" };
    public static final int[] TYPES = { 0, 1, 2, 3 };

    /**
     * One resource; title and url start as empty strings, so a fresh Item never holds null in
     * them.
     */
    public static class Item {
        public String title = "";
        public String url = "";
        public int type;
    }

    public interface SearchCb {
        void ok(List<Item> list);
        void fail(String message);
    }

    private static Item parseItem(JSONObject o) {
        Item it = new Item();
        it.title = Json.str(o, "title");
        it.url = Json.str(o, "url");
        it.type = Json.i(o, "type");
        return it;
    }

    /**
     * The keyword is URL-encoded; entries of list that are not JSON objects are skipped rather
     * than failing the whole result.
     */
    public static void search(String keyword, int type, final SearchCb cb) {
        Http.api("https://web.mall.example/api/v1/duopan/search?keyword=" + Json.encode(keyword) + "&type=" + type,
                new Http.DataCallback() {
            public void onSuccess(String dataJson) {
                try {
                    JSONArray arr = Json.arr(new JSONObject(dataJson), "list");
                    List<Item> list = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        if (o != null) list.add(parseItem(o));
                    }
                    cb.ok(list);
                } catch (Exception e) { cb.fail("返回数据解析失败"); }
            }
            public void onError(String message) { cb.fail(message); }
        });
    }

    public static void save(String title, String url, final MallApi.Cb<Item> cb) {
        // An error while building the body is reported as 请求构造失败, apart from response parse
        // failures.
        try {
            JSONObject body = new JSONObject();
            body.put("title", title);
            body.put("url", url);
            Http.apiPost("https://web.mall.example/api/v1/duopan/save", body.toString(), new Http.DataCallback() {
                public void onSuccess(String dataJson) {
                    try { cb.ok(parseItem(new JSONObject(dataJson))); }
                    catch (Exception e) { cb.fail("返回数据解析失败"); }
                }
                public void onError(String message) { cb.fail(message); }
            });
        } catch (Exception e) { cb.fail("请求构造失败"); }
    }
}
