/*
 * Looks up a parcel's tracking by number, with an optional carrier code, and maps the data JSON
 * into an ExpressResult with its list of traces; errors and parse failures go to the callback's
 * fail.
 */
package com.selmero.browser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 快递查询接口封装。
 */
public final class ExpressApi {
    private ExpressApi() {}

    public static void query(String no, String code, final MallApi.Cb<Models.ExpressResult> cb) {
        String url = "https://web.mall.example/api/v1/express/query?no=" + Json.encode(no);
        // The code parameter is sent only when it is non-null and non-empty, so query with an
        // empty code asks by number alone.
        if (code != null && !code.isEmpty()) url += "&code=" + Json.encode(code);
        Http.api(url, new Http.DataCallback() {
            public void onSuccess(String dataJson) {
                try {
                    JSONObject d = new JSONObject(dataJson);
                    Models.ExpressResult r = new Models.ExpressResult();
                    r.no = Json.str(d, "no");
                    r.code = Json.str(d, "code");
                    r.company = Json.str(d, "company");
                    r.state = Json.i(d, "state");
                    r.stateText = Json.str(d, "stateText");
                    JSONArray arr = Json.arr(d, "traces");
                    // Traces keep the server's order; entries that are not objects are skipped.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        if (o == null) continue;
                        Models.ExpressTrace t = new Models.ExpressTrace();
                        t.time = Json.str(o, "time");
                        t.context = Json.str(o, "context");
                        r.traces.add(t);
                    }
                    cb.ok(r);
                } catch (Exception e) { cb.fail("返回数据解析失败"); }
            }
            public void onError(String message) { cb.fail(message); }
        });
    }
}
