/*
 * Reads fields from org.json objects without throwing. A null object or a missing key gives a
 * default: "" or a caller value for strings, zero or false for numbers and booleans, and an empty
 * array for arrays. obj is the exception and may return null. encode URL-encodes text as UTF-8.
 */
package com.selmero.browser;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 健壮取字段（不引入第三方库），避免空值崩溃。
 */
public final class Json {

    private Json() {
    }

    public static String str(JSONObject o, String k) {
        return str(o, k, "");
    }

    public static String str(JSONObject o, String k, String def) {
        if (o == null) return def;
        String v = o.optString(k, def);
        // optString turns a JSON null into the text "null", so it is mapped to def here; a real
        // string "null" is mapped to def as well.
        return (v == null || "null".equals(v)) ? def : v;
    }

    public static int i(JSONObject o, String k) {
        return o == null ? 0 : o.optInt(k, 0);
    }

    public static long l(JSONObject o, String k) {
        return o == null ? 0L : o.optLong(k, 0L);
    }

    public static double d(JSONObject o, String k) {
        return o == null ? 0.0 : o.optDouble(k, 0.0);
    }

    public static boolean b(JSONObject o, String k) {
        return o != null && o.optBoolean(k, false);
    }

    public static JSONArray arr(JSONObject o, String k) {
        // Returns an empty array rather than null, so callers can loop without checking.
        if (o == null) return new JSONArray();
        JSONArray a = o.optJSONArray(k);
        return a == null ? new JSONArray() : a;
    }

    public static JSONObject obj(JSONObject o, String k) {
        // Unlike arr, this returns null for a null object or a missing or non-object value.
        return o == null ? null : o.optJSONObject(k);
    }

    /**
     * URL 编码
     */
    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            // URLEncoder throws on null input, which lands here and yields ""; normal input such
            // as "a b&c" encodes to "a+b%26c".
            return s == null ? "" : s;
        }
    }
}
