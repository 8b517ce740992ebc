/*
 * Wraps the mall's HTTP API: each public method builds a request URL or JSON body, sends it
 * through Http.api or Http.apiPost, and turns the returned data string into model objects handed
 * to a Cb. The parsing helpers at the top are shared by the request methods, and wrap turns a Cb
 * plus a parser into an Http.DataCallback, so a parse exception becomes fail with a fixed message.
 * Every method that takes a platform sends "taobao" when it is null or empty. notices and
 * redpackets instead swallow parse errors and report whatever they collected through ok.
 */
package com.selmero.browser;

import com.selmero.browser.Models.MallNotice;
import com.selmero.browser.Models.MallProduct;
import com.selmero.browser.Models.MallProductList;
import com.selmero.browser.Models.RedPacket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商城接口封装。
 */
public final class MallApi {
    /**
     * Private constructor: only static methods are used.
     */
    private MallApi() {}

    // ===== 解析 =====
    public static MallProduct parseProduct(JSONObject o) {
        // Maps one product object field by field, and parseList, hotGoods, product and adSlot all
        // build on it. platform passes "taobao" as a third argument to Json.str.
        MallProduct p = new MallProduct();
        p.itemId = Json.str(o, "itemId");
        p.title = Json.str(o, "title");
        p.shortTitle = Json.str(o, "shortTitle");
        p.subtitle = Json.str(o, "subtitle");
        p.picUrl = Json.str(o, "picUrl");
        p.price = Json.d(o, "price");
        p.couponPrice = Json.d(o, "couponPrice");
        p.couponAmount = Json.d(o, "couponAmount");
        p.sales = Json.l(o, "sales");
        p.shopName = Json.str(o, "shopName");
        p.couponUrl = Json.str(o, "couponUrl");
        p.tbUrl = Json.str(o, "tbUrl");
        p.platform = Json.str(o, "platform", "taobao");
        return p;
    }

    /**
     * optJSONObject returns null for entries that are not objects, so such entries are skipped
     * rather than failing the whole list.
     */
    public static List<MallProduct> parseList(JSONArray arr) {
        List<MallProduct> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) list.add(parseProduct(o));
        }
        return list;
    }

    public static MallProductList parseProductList(String dataJson) {
        MallProductList result = new MallProductList();
        // Any parse error is swallowed, so callers receive a result with whatever fields were set
        // before the failure instead of an exception.
        try {
            JSONObject d = new JSONObject(dataJson);
            result.list = parseList(Json.arr(d, "list"));
            result.total = Json.i(d, "total");
            result.page = Json.i(d, "page");
            result.size = Json.i(d, "size");
            JSONArray hot = Json.arr(d, "hotWords");
            for (int i = 0; i < hot.length(); i++) result.hotWords.add(hot.optString(i));
            JSONArray channels = Json.arr(d, "channels");
            for (int i = 0; i < channels.length(); i++) {
                JSONObject c = channels.optJSONObject(i);
                if (c != null) {
                    // Ids and names are added in pairs, so the same index in channelIds and
                    // channelNames describes one channel.
                    result.channelIds.add(Json.str(c, "id"));
                    result.channelNames.add(Json.str(c, "name"));
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    // ===== 接口 =====
    public static void products(String q, int page, int size, String platform, String channel, Cb<MallProductList> cb) {
        // Page and size go in as raw integers, while only the free-text values below are encoded.
        StringBuilder url = new StringBuilder("https://web.mall.example/api/v1/mall/products")
                .append("?platform=").append(platform == null || platform.isEmpty() ? "taobao" : platform)
                .append("&page=").append(page).append("&size=").append(size);
        // Empty or null search and channel values are left out of the query entirely rather than
        // sent blank.
        if (q != null && !q.isEmpty()) url.append("&q=").append(Json.encode(q));
        if (channel != null && !channel.isEmpty()) url.append("&channel=").append(Json.encode(channel));
        Http.api(url.toString(), wrap(cb, MallApi::parseProductList));
    }

    public static void daily(int size, final Cb<List<MallProduct>> cb) {
        Http.api("https://web.mall.example/api/v1/mall/daily?size=" + size, new Http.DataCallback() {
            public void onSuccess(String dataJson) {
                // Unlike notices, a malformed payload here is reported through fail instead of as
                // an empty list.
                try { cb.ok(parseList(Json.arr(new JSONObject(dataJson), "list"))); }
                catch (Exception e) { cb.fail("返回数据解析失败"); }
            }
            public void onError(String message) { cb.fail(message); }
        });
    }

    public static void homeStrip(int size, final Cb<List<MallProduct>> cb) {
        Http.api("https://web.mall.example/api/v1/ad/home-strip?size=" + size, new Http.DataCallback() {
            public void onSuccess(String dataJson) {
                try { cb.ok(parseList(Json.arr(new JSONObject(dataJson), "list"))); }
                catch (Exception e) { cb.fail("返回数据解析失败"); }
            }
            public void onError(String message) { cb.fail(message); }
        });
    }

    public static void product(String itemId, String platform, final Cb<MallProduct> cb) {
        // itemId is encoded because it becomes a path segment.
        String url = "https://web.mall.example/api/v1/mall/product/" + Json.encode(itemId)
                + "?platform=" + (platform == null || platform.isEmpty() ? "taobao" : platform);
        Http.api(url, new Http.DataCallback() {
            public void onSuccess(String dataJson) {
                try { cb.ok(parseProduct(new JSONObject(dataJson))); }
                catch (Exception e) { cb.fail("返回数据解析失败"); }
            }
            public void onError(String message) { cb.fail(message); }
        });
    }

    public static void recommend(String itemId, int size, String platform, Cb<MallProductList> cb) {
        // Same path-segment encoding of itemId as product, and the result is parsed as a full
        // product list page.
        String url = "https://web.mall.example/api/v1/mall/recommend/" + Json.encode(itemId)
                + "?platform=" + (platform == null || platform.isEmpty() ? "taobao" : platform)
                + "&size=" + size;
        Http.api(url, wrap(cb, MallApi::parseProductList));
    }

    /** 热销：京东 + 淘宝合并 */
    public static void hotGoods(int page, int size, final Cb<List<MallProduct>> cb) {
        Http.api("https://web.mall.example/api/v1/mall/hot?page=" + page + "&size=" + size, new Http.DataCallback() {
            public void onSuccess(String dataJson) {
                try {
                    JSONObject d = new JSONObject(dataJson);
                    List<MallProduct> list = new ArrayList<>();
                    // Both platforms in one list, best sellers first; ties keep jd before taobao.
                    list.addAll(parseList(Json.arr(d, "jd")));
                    list.addAll(parseList(Json.arr(d, "taobao")));
                    // Orders by sales, highest first, across both merged arrays.
                    list.sort((a, b) -> Long.compare(b.sales, a.sales));
                    cb.ok(list);
                } catch (Exception e) { cb.fail("返回数据解析失败"); }
            }
            public void onError(String message) { cb.fail(message); }
        });
    }

    public static void notices(final Cb<List<MallNotice>> cb) {
        Http.api("https://web.mall.example/api/v1/mall/notices", new Http.DataCallback() {
            public void onSuccess(String dataJson) {
                // A parse error keeps the notices collected so far and still reports through ok,
                // so callers never see fail for bad data, only for request errors.
                List<MallNotice> list = new ArrayList<>();
                try {
                    JSONArray arr = Json.arr(new JSONObject(dataJson), "list");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        if (o == null) continue;
                        MallNotice n = new MallNotice();
                        n.id = Json.str(o, "id");
                        n.type = Json.str(o, "type");
                        n.title = Json.str(o, "title");
                        n.content = Json.str(o, "content");
                        n.itemId = Json.str(o, "itemId");
                        n.platform = Json.str(o, "platform");
                        n.time = Json.str(o, "time");
                        list.add(n);
                    }
                } catch (Exception ignored) {}
                cb.ok(list);
            }
            public void onError(String message) { cb.fail(message); }
        });
    }

    public static void redpackets(final Cb<List<RedPacket>> cb) {
        Http.api("https://web.mall.example/api/v1/mall/redpackets", new Http.DataCallback() {
            public void onSuccess(String dataJson) {
                // Same tolerant parsing as notices: entries that are not objects are skipped and
                // errors still end in ok.
                List<RedPacket> list = new ArrayList<>();
                try {
                    JSONArray arr = Json.arr(new JSONObject(dataJson), "list");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        if (o == null) continue;
                        RedPacket r = new RedPacket();
                        r.title = Json.str(o, "title");
                        r.url = Json.str(o, "url");
                        r.platform = Json.str(o, "platform");
                        list.add(r);
                    }
                } catch (Exception ignored) {}
                cb.ok(list);
            }
            public void onError(String message) { cb.fail(message); }
        });
    }

    public static void promos(String platform, int size, Cb<MallProductList> cb) {
        String url = "https://web.mall.example/api/v1/mall/promos"
                + "?platform=" + (platform == null || platform.isEmpty() ? "taobao" : platform)
                + "&size=" + size;
        Http.api(url, wrap(cb, MallApi::parseProductList));
    }

    public static void adSlot(String path, final Cb<MallProduct> cb) {
        // The caller's path is appended to the API root without encoding, so it must start with a
        // slash and already be URL-safe.
        Http.api("https://web.mall.example/api/v1" + path, new Http.DataCallback() {
            public void onSuccess(String dataJson) {
                try {
                    JSONObject item = Json.obj(new JSONObject(dataJson), "item");
                    // A missing item reports ok(null), so callers must handle a null product as
                    // "no ad".
                    cb.ok(item == null ? null : parseProduct(item));
                } catch (Exception e) { cb.fail("返回数据解析失败"); }
            }
            public void onError(String message) { cb.fail(message); }
        });
    }

    public static void link(String itemId, String platform, final Cb<String> cb) {
        // JSONObject.put declares a checked JSONException, which is why body construction is
        // wrapped and reported as a request-build failure.
        try {
            JSONObject body = new JSONObject();
            body.put("itemId", itemId);
            body.put("platform", platform == null || platform.isEmpty() ? "taobao" : platform);
            Http.apiPost("https://web.mall.example/api/v1/mall/link", body.toString(), new Http.DataCallback() {
                public void onSuccess(String dataJson) {
                    // The response's url field is passed on as the link string.
                    try { cb.ok(Json.str(new JSONObject(dataJson), "url")); }
                    catch (Exception e) { cb.fail("返回数据解析失败"); }
                }
                public void onError(String message) { cb.fail(message); }
            });
        } catch (Exception e) { cb.fail("请求构造失败"); }
    }

    public static void tpwd(String itemId, final Cb<String> cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("itemId", itemId);
            Http.apiPost("https://web.mall.example/api/v1/mall/tpwd", body.toString(), new Http.DataCallback() {
                public void onSuccess(String dataJson) {
                    // Reads the model field of the response as the result string.
                    try { cb.ok(Json.str(new JSONObject(dataJson), "model")); }
                    catch (Exception e) { cb.fail("返回数据解析失败"); }
                }
                public void onError(String message) { cb.fail(message); }
            });
        } catch (Exception e) { cb.fail("请求构造失败"); }
    }

    // ===== 通用包装 =====
    private interface Parser<T> { T parse(String dataJson) throws Exception; }

    /**
     * Used by products, recommend and promos, which all parse the same product list page shape.
     */
    private static <T> Http.DataCallback wrap(final Cb<T> cb, final Parser<T> parser) {
        return new Http.DataCallback() {
            public void onSuccess(String dataJson) {
                try { cb.ok(parser.parse(dataJson)); }
                catch (Exception e) { cb.fail("返回数据解析失败"); }
            }
            public void onError(String message) { cb.fail(message); }
        };
    }

    /**
     * Result callback: each request ends in exactly one of ok or fail, with fail carrying either
     * the server error message or a fixed parse or build message.
     */
    public interface Cb<T> {
        void ok(T value);
        void fail(String message);
    }
}
