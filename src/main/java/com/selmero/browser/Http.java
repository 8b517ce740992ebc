/*
 * Runs HTTP requests off the main thread and hands results back to the main thread. The get,
 * postJson, postForm and request overloads all end in the private request, which runs on a shared
 * four-thread pool and posts exactly one Callback call to the main looper. api and apiPost wrap
 * those calls: they unpack a {code,message,data} envelope and pass on only the data object.
 * getSync blocks the caller with shorter timeouts and returns null on failure. runOnPool and
 * postMain expose the same pool and main-thread handler for callers' own work.
 */
package com.selmero.browser;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** 基于 HttpURLConnection + 线程池的极简 HTTP 客户端。 */
public final class Http {

    /**
     * Each asynchronous request makes exactly one of these calls, and it always runs on the main
     * thread.
     */
    public interface Callback {
        void onSuccess(String body);
        void onError(String message);
    }

    /**
     * Shared by every asynchronous request and by runOnPool; once four tasks are running, further
     * ones wait in the queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    /**
     * Bound to the main looper, so Runnables posted through it run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Http() {}

    public static void get(final String url, final Callback cb) {
        // Goes through the four-argument overload, whose default content type is never sent
        // because the body is null.
        request(url, "GET", null, cb);
    }

    public static void postJson(final String url, final String json, final Callback cb) {
        request(url, "POST", json, "application/json", cb);
    }

    public static void postForm(final String url, final String form, final Callback cb) {
        request(url, "POST", form, "application/x-www-form-urlencoded", cb);
    }

    /**
     * The content type defaults to application/json but becomes a header only when body is
     * non-null.
     */
    public static void request(final String url, final String method, final String body, final Callback cb) {
        request(url, method, body, "application/json", cb);
    }

    // 直接回调 data，处理 code==0 逻辑
    public interface DataCallback {
        void onSuccess(String dataJson);

        void onError(String message);
    }

    /**
     * 发送 GET 并期望返回 {code,message,data}；code==0 时回调 data，否则错误。
     */
    public static void api(final String url, final DataCallback cb) {
        get(url, new Callback() {
            @Override
            public void onSuccess(String body) {
                String data = null;
                try {
                    JSONObject o = new JSONObject(body);
                    // A missing or non-numeric code becomes -1 and fails. Code 0 whose data is
                    // missing or not an object also fails: for example {"code":0,"data":[1]}
                    // reaches the error branch.
                    int code = o.optInt("code", -1);
                    if (code == 0 && o.optJSONObject("data") != null) {
                        data = o.getJSONObject("data").toString();
                    } else {
                        String msg = o.optString("message", "接口返回异常");
                        // Both an absent message and an empty one fall back to the generic text.
                        cb.onError(msg.isEmpty() ? "接口返回异常" : msg);
                    }
                } catch (Exception e) {
                    // A body that is not JSON lands here, including the empty string passed on a
                    // 2xx with no stream.
                    cb.onError("返回数据解析失败");
                }
                // Called outside the try, so an exception thrown by cb.onSuccess is not also
                // reported through cb.onError.
                if (data != null) cb.onSuccess(data);
            }

            @Override
            public void onError(String message) {
                // Transport and HTTP-status errors from request pass through unchanged.
                cb.onError(message);
            }
        });
    }

    /** 同步 GET（仅在工作线程使用）。 */
    public static String getSync(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            // 使用浏览器 UA
            conn.setRequestProperty("User-Agent", Const.MOBILE_UA);
            conn.setRequestProperty("Accept", "application/json, text/plain, */*");
            // This call sends the request and blocks until the status line arrives or the 6-second
            // timeouts expire.
            int code = conn.getResponseCode();
            // Non-2xx status and any exception both return null, so a caller cannot tell a server
            // error from a network failure.
            if (code < 200 || code >= 300) {
                conn.disconnect();
                return null;
            }
            // readLine drops line terminators, so a multi-line body comes back joined into one
            // line.
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String ln;
                while ((ln = r.readLine()) != null) sb.append(ln);
            }
            conn.disconnect();
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 在工作线程池执行任务（供需要同步 / 自定义回调的场景复用）。
     */
    public static void runOnPool(final Runnable r) {
        // The Runnable competes with asynchronous requests for the same four threads.
        POOL.execute(r);
    }

    /**
     * 把 Runnable 投递到主线程。
     */
    public static void postMain(final Runnable r) {
        MAIN.post(r);
    }

    // 统一 {code,message,data} POST：code==0 回调 data JSON 字符串，否则错误
    public static void apiPost(String url, String json, final DataCallback cb) {
        // Same envelope handling as api, but the json string is sent as a POST body with an
        // application/json Content-Type.
        postJson(url, json, new Callback() {
            @Override
            public void onSuccess(String body) {
                String data = null;
                try {
                    JSONObject o = new JSONObject(body);
                    int code = o.optInt("code", -1);
                    if (code == 0 && o.optJSONObject("data") != null) {
                        data = o.getJSONObject("data").toString();
                    } else {
                        String msg = o.optString("message", "接口返回异常");
                        cb.onError(msg.isEmpty() ? "接口返回异常" : msg);
                    }
                } catch (Exception e) {
                    cb.onError("返回数据解析失败");
                }
                if (data != null) cb.onSuccess(data);
            }

            @Override
            public void onError(String message) {
                cb.onError(message);
            }
        });
    }


    private static void request(final String url, final String method, final String body,
                                final String contentType, final Callback cb) {
        // The whole exchange runs on a pool thread; only the final callback is marshalled to the
        // main thread.
        POOL.execute(() -> {
            String result = null;
            String error = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod(method);
                // 12 s to connect and 30 s per read, longer than getSync's 6 s each.
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("Accept", "application/json, text/plain, */*");
                conn.setRequestProperty("User-Agent", Const.MOBILE_UA);
                // A null body opens no output stream and sends no Content-Type.
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", contentType);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(body.getBytes("UTF-8"));
                    }
                }
                int code = conn.getResponseCode();
                // For a non-2xx status the error stream is read instead, and it may be null.
                InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                if (in != null) {
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                        String line;
                        while ((line = br.readLine()) != null) sb.append(line).append('\n');
                    }
                    result = sb.toString();
                }
                // The error body read above is not passed on; a 404 reaches the callback only as
                // "服务异常（404）".
                if (code < 200 || code >= 300) error = "服务异常（" + code + "）";
                conn.disconnect();
            } catch (Exception e) {
                Log.e("Http", "request failed: " + url, e);
                error = "网络连接失败";
            }
            final String r = result, e = error;
            MAIN.post(() -> {
                // An error wins over any result. A null cb drops the outcome, and a 2xx with no
                // readable stream delivers "".
                if (e != null) {
                    if (cb != null) cb.onError(e);
                } else {
                    if (cb != null) cb.onSuccess(r != null ? r : "");
                }
            });
        });
    }
}
