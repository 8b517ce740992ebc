/*
 * Drives the app's tool screens under Robolectric and checks what a user would see or cause:
 * screen text, toasts, dialogs, clipboard contents, started intents, queued downloads and stored
 * records. Each test starts an activity, acts by tapping, typing or sending raw touch events, and
 * uses waitFor where the answer comes from another thread. The helpers at the end build the fakes
 * these checks need. They register handler apps by URL scheme, render QR codes into camera frames
 * and build multi-finger motion events. They also read DownloadManager rows and the image matrix.
 */
package com.selmero.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ToolsTest extends AppTest {

    /** Job 15: a parcel query shows the result card, is kept in history, re-queried and deleted from there. */
    @Test public void parcelTracking() {
        PackageActivity a = start(PackageActivity.class);
        query(a, "sf1234567890", "");
        // The card shows the carrier, status, the upper-cased number and the trace newest first,
        // then the history holding this number.
        assertTrue(texts(a), texts(a).contains("顺丰速运\n运输中\n单号 SF1234567890\n物流轨迹\n2026-10-14 16:32:00\n【成都】快件已发往转运中心\n"
            + "2026-10-13 15:04:00\n【广州】顺丰速运 已揽收\n查询记录\nSF1234567890\n"));
        // A typed carrier code overrides auto-detection, so the JD number is answered under the SF
        // carrier.
        query(a, "JD20261001", "sf");
        assertTrue(texts(a), texts(a).contains("顺丰速运\n"));
        // Tapping a history row queries it again and puts its number back into the input.
        tap(a, "SF1234567890");
        waitFor(() -> texts(a).contains("单号 SF1234567890"));
        assertEquals("SF1234567890", input(a, "输入快递单号").getText().toString());
        // After the re-query each number is stored once, the one just queried first.
        assertEquals("SF1234567890,JD20261001", numbers());
        // The record keeps the carrier code and the latest trace line of its last reply.
        assertEquals("SF", data.getPackages().get(0).code);
        assertEquals("【成都】快件已发往转运中心", data.getPackages().get(0).lastContext);
        tap(a, "JD20261001");
        waitFor(() -> texts(a).contains("单号 JD20261001"));
        // The code box is refilled from the record, upper-cased from the typed "sf".
        assertEquals("SF", input(a, "快递公司编码，留空自动识别").getText().toString());
        View row = find(a, "SF1234567890");
        while (!row.isLongClickable()) row = (View) row.getParent();
        assertTrue(row.performLongClick());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SF1234567890", shadowOf(d).getMessage().toString());
        // The positive button deletes the record from storage and from the list.
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("JD20261001", numbers());
        assertFalse(texts(a).contains("SF1234567890"));
    }

    /** Job 15: an error reply of the express service shows its own message and stores nothing. */
    @Test public void parcelErrorReplyShowsItsMessage() {
        PackageActivity a = start(PackageActivity.class);
        // An unknown number gets an error reply; its message shows as a toast and in the result
        // area.
        input(a, "输入快递单号").setText("abc");
        tap(a, "查询");
        waitFor(() -> "未查到物流信息".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(texts(a), texts(a).contains("未查到物流信息\n查询记录\n还没有查询记录\n"));
        assertTrue(data.getPackages().isEmpty());
    }

    /** Job 16: search, engine switch re-searches, hot word, 获取资源 copy and open. */
    @Test public void netDiskSearch() {
        NetDiskSearchActivity a = start(NetDiskSearchActivity.class);
        input(a, "搜索短剧、影视、资料").setText("三体");
        tap(a, "搜索");
        waitFor(() -> texts(a).contains("共 "));
        // Quark is the default engine, so the first search is labelled 夸克网盘.
        assertTrue(texts(a), texts(a).contains("· 夸克网盘 · 共 1 条结果\n1. 三体 全集 有声书\n夸克网盘\n获取资源\n"));
        // Switching the engine re-runs the last submitted keyword on the new engine.
        tap(a, "百度");
        waitFor(() -> texts(a).contains("百度网盘 · 共"));
        assertTrue(texts(a), texts(a).contains("· 百度网盘 · 共 1 条结果\n1. 三体 电视剧 4K\n百度网盘\n"));
        // A hot word is searched with the engine now selected.
        tap(a, "庆余年");
        waitFor(() -> texts(a).contains("庆余年 第一季"));
        assertTrue(texts(a), texts(a).contains("· 百度网盘 · 共 1 条结果\n1. 庆余年 第一季 全集\n"));
        tap(a, "获取资源");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowOf(d).getMessage().toString();
        // The link carries a four-character password, so it is matched by pattern.
        assertTrue(msg, msg.matches("标题：庆余年 第一季 全集\n\n链接：\nhttps://pan.baidu.com/s/1qyn01\\?pwd=\\w{4}"));
        String link = msg.substring(msg.lastIndexOf('\n') + 1);
        // Positive copies the link; neutral opens it in the in-app browser.
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(link, clip());
        assertEquals("链接已复制", ShadowToast.getTextOfLatestToast());
        click(d, AlertDialog.BUTTON_NEUTRAL);
        assertBrowser(link);
    }

    /** Job 16: switching engines re-searches only the submitted keyword; no hits show the empty state. */
    @Test public void netDiskEngineSwitchRules() {
        NetDiskSearchActivity a = start(NetDiskSearchActivity.class);
        input(a, "搜索短剧、影视、资料").setText("狂飙");
        tap(a, "搜索");
        waitFor(() -> texts(a).contains("没有找到资源，换个关键词试试"));
        // The submitted keyword survives an empty result and is searched again on the new engine.
        tap(a, "迅雷");
        waitFor(() -> texts(a).contains("共 "));
        assertTrue(texts(a), texts(a).contains("· 迅雷网盘 · 共 1 条结果\n1. 狂飙 全 39 集\n迅雷网盘\n"));
        // Text typed but not submitted is not searched: right after switching to UC the earlier
        // results are still shown.
        input(a, "搜索短剧、影视、资料").setText("斗罗大陆");
        tap(a, "UC");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(a), texts(a).contains("1. 狂飙 全 39 集\n"));
    }

    /** Job 17: QR from assets, save to album, copy the name, open WeChat. */
    @Test public void followPage() throws Exception {
        FollowActivity a = start(FollowActivity.class);
        Bitmap asset = BitmapFactory.decodeStream(app.getAssets().open("wechat_qr.jpg"));
        assertTrue(views(a.getWindow().getDecorView(), ImageView.class).stream().anyMatch(iv -> iv.getDrawable() instanceof BitmapDrawable
            && ((BitmapDrawable) iv.getDrawable()).getBitmap().sameAs(asset)));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The first image the fake resolver inserts is expected at id 1, so the JPEG written there
        // is captured in this stream.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), jpeg);
        tap(a, "保存二维码到相册");
        assertEquals("已保存到相册，打开微信「扫一扫 → 相册」即可识别关注", ShadowToast.getTextOfLatestToast());
        ContentValues cv = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/好逛街", cv.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        // The saved image keeps the asset's size.
        assertEquals(asset.getWidth() + "x" + asset.getHeight(), saved.getWidth() + "x" + saved.getHeight());
        tap(a, "复制公众号名称");
        assertEquals("晴川在线", clip());
        // Registers a handler for the weixin scheme so the launch intent resolves.
        installApp("com.tencent.mm", "weixin");
        tap(a, "打开微信");
        assertEquals("weixin://", started().getDataString());
    }

    /** Jobs 17 and 23: with no WeChat or no map app the user gets a toast; without AMap geo: is used. */
    @Test public void missingAppsFallBack() throws Exception {
        FollowActivity f = start(FollowActivity.class);
        tap(f, "打开微信");
        // No app handles weixin:, so nothing starts and a toast explains why.
        assertNull(started());
        assertEquals("未安装微信，请先安装微信", ShadowToast.getTextOfLatestToast());
        NearbyActivity a = start(NearbyActivity.class);
        tap(a, "酒店");
        assertNull(started());
        assertEquals("未安装地图应用，请先安装高德地图或百度地图", ShadowToast.getTextOfLatestToast());
        installApp("com.baidu.BaiduMap", "geo");
        tap(a, "酒店");
        Intent i = started();
        // With only Baidu Maps present the generic geo: intent is used, with the keyword
        // percent-encoded as UTF-8 and no package, so any geo handler may take it.
        assertEquals("geo:0,0?q=%E9%85%92%E5%BA%97", i.getDataString());
        assertNull(i.getPackage());
    }

    /** Job 23: a nearby category opens AMap at that category. */
    @Test public void nearbyOpensMap() throws Exception {
        installApp("com.autonavi.minimap", "androidamap");
        installApp("com.baidu.BaiduMap", "geo");
        NearbyActivity a = start(NearbyActivity.class);
        tap(a, "美食");
        Intent i = started();
        // With AMap installed its own scheme is used and the intent is bound to its package,
        // although a geo handler also exists.
        assertEquals("androidamap://poi?sourceApplication=haoguangjie&keywords=%E7%BE%8E%E9%A3%9F", i.getDataString());
        assertEquals("com.autonavi.minimap", i.getPackage());
    }

    /** Job 24: the preview takes the largest size up to 1920 wide; a QR in a camera frame is decoded; cancel resumes scanning, copy keeps the text; torch. */
    @Test public void scan() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Seeds the preview sizes the camera offers before the screen opens it.
        Camera.open().getParameters().set("preview-size-values", "3840x2160,1280x720,640x480");
        ScanActivity a = startScan();
        // 3840 is over the 1920 limit, so 1280x720, the largest of the rest, is chosen.
        assertEquals(1280, camera(a).getParameters().getPreviewSize().width);
        // The second image view is the torch button; each click toggles the flash mode.
        ImageView torch = views(a.getWindow().getDecorView(), ImageView.class).get(1);
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(a).getParameters().getFlashMode());
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(a).getParameters().getFlashMode());
        AlertDialog d = frame(a, "https://web.example/pages/scan-demo");
        assertEquals("https://web.example/pages/scan-demo", shadowOf(d).getMessage().toString());
        // The camera is released while the result dialog is shown.
        assertNull(camera(a));
        // Cancel resumes scanning; the next frame call reads the camera again, which shows it was
        // reopened.
        click(d, AlertDialog.BUTTON_NEGATIVE);
        d = frame(a, "WIFI:S:Home;P:1234;;");
        // Neutral copies the text and closes the screen.
        click(d, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("WIFI:S:Home;P:1234;;", clip());
        assertTrue(a.isFinishing());
    }

    /** Job 24: open takes a URL (also one in capitals) to the browser and searches other text; a refused camera closes the screen. */
    @Test public void scanOpenAndRefusedCamera() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ScanActivity a = start(ScanActivity.class);
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Feeds the denial back with the request code the screen asked with.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要相机权限才能扫码", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // Clears activities started so far so each assertBrowser below sees only the launch of its
        // own case.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Map<String, String> cases = Map.of("HTTPS://WEB.EXAMPLE/Q/7", "HTTPS://WEB.EXAMPLE/Q/7",
            "web.example/pages/a", "https://web.example/pages/a", "扫码 结果", "https://www.bing.com/search?q=%E6%89%AB%E7%A0%81+%E7%BB%93%E6%9E%9C");
        for (Map.Entry<String, String> c : cases.entrySet()) {
            ScanActivity s = startScan();
            click(frame(s, c.getKey()), AlertDialog.BUTTON_POSITIVE);
            assertBrowser(c.getValue());
            assertTrue(s.isFinishing());
        }
    }

    /** Job 25: the PDF is previewed online, a main-frame error shows the tip, and it downloads. */
    @Test public void pdfViewer() {
        String url = "https://web.example/files/user%20guide.pdf?v=2";
        PdfViewerActivity a = start(PdfViewerActivity.class, new Intent(app, PdfViewerActivity.class).putExtra("url", url));
        WebView wv = views(a.getWindow().getDecorView(), WebView.class).get(0);
        // The whole PDF URL is percent-encoded into the viewer's url parameter, so its own %20
        // becomes %2520.
        assertEquals("https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Fweb.example%2Ffiles%2Fuser%2520guide.pdf%3Fv%3D2",
            shadowOf(wv).getLastLoadedUrl());
        assertFalse(texts(a).contains("在线预览失败，可点下载"));
        // An error on a sub-resource changes nothing; only a main-frame error shows the tip.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, request(false), null);
        assertFalse(texts(a).contains("在线预览失败，可点下载"));
        shadowOf(wv).getWebViewClient().onReceivedError(wv, request(true), null);
        assertTrue(texts(a).contains("在线预览失败，可点下载"));
        tap(a, "下载");
        assertEquals("已开始下载到 Downloads", ShadowToast.getTextOfLatestToast());
        assertEquals(url, download(DownloadManager.COLUMN_URI));
        // The title is the last path segment with the query dropped and the encoded space turned
        // into an underscore: "user%20guide.pdf?v=2" gives "user_guide.pdf".
        assertEquals("user_guide.pdf", download(DownloadManager.COLUMN_TITLE));
        assertTrue(download(DownloadManager.COLUMN_LOCAL_URI).endsWith("/Download/user_guide.pdf"));
    }

    /** Job 26: the image is shown, zoomed, dragged, refitted by a double tap, saved, its link copied and the original opened. */
    @Test public void imagePreview() {
        String url = "https://web.example/img/photo-7.png";
        ImagePreviewActivity a = start(ImagePreviewActivity.class, new Intent(app, ImagePreviewActivity.class).putExtra("url", url));
        ImageView iv = views(a.getWindow().getDecorView(), ImageView.class).get(1);
        waitFor(() -> iv.getDrawable() != null);
        assertEquals(96, iv.getDrawable().getIntrinsicWidth());
        // At fit the image is scaled by the shorter view side over 96 and centred; for a 720 x
        // 1200 view that gives scale 7.5, tx 0 and ty (1200 - 720) / 2 = 240.
        float base = Math.min(iv.getWidth(), iv.getHeight()) / 96f, tx = (iv.getWidth() - 96 * base) / 2, ty = (iv.getHeight() - 96 * base) / 2;
        long t = SystemClock.uptimeMillis();
        touch(iv, t, MotionEvent.ACTION_DOWN, 100, 100);
        touch(iv, t + 20, MotionEvent.ACTION_MOVE, 130, 150);
        touch(iv, t + 40, MotionEvent.ACTION_UP, 130, 150);
        // A one-finger drag of (30, 50) moves the image by exactly that and keeps the scale.
        assertMatrix(iv, base, tx + 30, ty + 50);
        touch(iv, t + 500, MotionEvent.ACTION_DOWN, 80, 300);
        // The second finger goes down at 280, 200 px from the first.
        touch(iv, t + 510, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 300, 280, 300);
        touch(iv, t + 520, MotionEvent.ACTION_MOVE, 60, 300, 300, 300);
        touch(iv, t + 530, MotionEvent.ACTION_MOVE, -60, 300, 420, 300);
        // The first move, 240 px apart, starts the pinch; measured from it, the next move's 480 px
        // span doubles the scale.
        assertEquals(2 * base, values(iv)[Matrix.MSCALE_X], 0.01);
        touch(iv, t + 540, MotionEvent.ACTION_MOVE, -2000, 300, 2000, 300);
        // A 4000 px span would go far beyond; the scale is capped at five times the fit scale.
        assertEquals(5 * base, values(iv)[Matrix.MSCALE_X], 0.01);
        float x = values(iv)[Matrix.MTRANS_X];
        // Lifting pointer 0 leaves the finger at 2000, and moving it to 2010 pans by 10 with no
        // jump.
        touch(iv, t + 550, MotionEvent.ACTION_POINTER_UP, -2000, 300, 2000, 300);
        touch(iv, t + 555, MotionEvent.ACTION_MOVE, 2010, 300);
        assertEquals(x + 10, values(iv)[Matrix.MTRANS_X], 0.01);
        touch(iv, t + 560, MotionEvent.ACTION_UP, 2010, 300);
        touch(iv, t + 1000, MotionEvent.ACTION_DOWN, 150, 150);
        touch(iv, t + 1050, MotionEvent.ACTION_UP, 150, 150);
        // Two taps 150 ms apart count as a double tap and restore the fit scale and centring.
        touch(iv, t + 1150, MotionEvent.ACTION_DOWN, 150, 150);
        touch(iv, t + 1200, MotionEvent.ACTION_UP, 150, 150);
        assertMatrix(iv, base, tx, ty);
        tap(a, "保存");
        assertEquals("photo-7.png", download(DownloadManager.COLUMN_TITLE));
        // Holding one finger down for a second opens the long-press dialog with the image URL.
        touch(iv, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 150, 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(url, shadowOf(d).getMessage().toString());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(url, clip());
        tap(a, "打开原图");
        assertBrowser(url);
    }

    /** Jobs 15, 16, 25, 26: each screen's empty-input check. */
    @Test public void emptyInputsRefused() {
        PackageActivity p = start(PackageActivity.class);
        // Whitespace only counts as empty, and the history stays empty.
        input(p, "输入快递单号").setText("  ");
        tap(p, "查询");
        assertEquals("请输入快递单号", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(p).contains("查询记录\n还没有查询记录"));
        NetDiskSearchActivity n = start(NetDiskSearchActivity.class);
        tap(n, "搜索");
        assertEquals("请输入关键词", ShadowToast.getTextOfLatestToast());
        // An empty url shows the failure tip and loads nothing.
        PdfViewerActivity f = start(PdfViewerActivity.class, new Intent(app, PdfViewerActivity.class).putExtra("url", ""));
        assertTrue(texts(f).contains("在线预览失败，可点下载"));
        assertNull(shadowOf(views(f.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl());
        tap(f, "下载");
        assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
        ImagePreviewActivity i = start(ImagePreviewActivity.class, new Intent(app, ImagePreviewActivity.class));
        tap(i, "保存");
        assertEquals("图片地址为空", ShadowToast.getTextOfLatestToast());
        // None of the refused saves queued a download.
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    /**
     * Waits for the card showing the number upper-cased, as the screen prints it.
     */
    private void query(PackageActivity a, String no, String code) {
        input(a, "输入快递单号").setText(no);
        input(a, "快递公司编码，留空自动识别").setText(code);
        tap(a, "查询");
        waitFor(() -> texts(a).contains("单号 " + no.toUpperCase()));
    }

    /**
     * Stored record numbers in stored order, comma separated.
     */
    private String numbers() {
        StringBuilder sb = new StringBuilder();
        for (Models.PackageRecord r : data.getPackages()) sb.append(sb.length() > 0 ? "," : "").append(r.no);
        return sb.toString();
    }

    /**
     * Finds the edit box by its hint and fails the test when none matches.
     */
    private static EditText input(Activity a, String hint) {
        for (EditText e : views(a.getWindow().getDecorView(), EditText.class)) if (hint.contentEquals(e.getHint())) return e;
        throw new AssertionError("no input " + hint);
    }

    private String clip() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * The last started intent must open BrowserActivity with the given url extra.
     */
    private void assertBrowser(String url) {
        Intent i = started();
        assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(url, i.getStringExtra("url"));
    }

    /**
     * Makes pkg look installed, with an activity taking VIEW intents in the default category for
     * the given scheme, so the screens' resolve checks find it.
     */
    private void installApp(String pkg, String scheme) throws Exception {
        ComponentName cn = new ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
    }

    /**
     * Robolectric does not create surfaces by itself, so surfaceCreated is fired on every
     * callback, which is where the screen opens its camera.
     */
    private ScanActivity startScan() {
        ScanActivity a = start(ScanActivity.class);
        SurfaceView sv = views(a.getWindow().getDecorView(), SurfaceView.class).get(0);
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(sv).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : h.getCallbacks()) cb.surfaceCreated(h);
        assertNotNull(camera(a));
        return a;
    }

    /**
     * Reads the screen's private camera field, which is null once the camera is released.
     */
    private static Camera camera(ScanActivity a) {
        return ReflectionHelpers.getField(a, "camera");
    }

    /**
     * Renders text as a QR code, feeds it to the preview callback as one NV21 frame and waits for
     * a new dialog.
     */
    private static AlertDialog frame(ScanActivity a, String text) throws Exception {
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        Camera.Size size = camera(a).getParameters().getPreviewSize();
        // The code is 3/4 of the shorter side and centred: for 1280 x 720 the side is 540, offset
        // 370 across and 90 down.
        int w = size.width, h = size.height, side = Math.min(w, h) * 3 / 4;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
            Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // NV21 holds a full-size luma plane and a half-size chroma plane, w * h * 3 / 2 bytes; 128
        // leaves the chroma neutral.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int qx = x - (w - side) / 2, qy = y - (h - side) / 2;
            // Only luma is drawn: 16 for dark modules, 235 everywhere else.
            nv21[y * w + x] = (byte) (qx >= 0 && qy >= 0 && qx < side && qy < side && m.get(qx, qy) ? 16 : 235);
        }
        shadowOf(camera(a)).invokePreviewCallback(nv21);
        // Compares with the dialog shown before, so an older one cannot end the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Minimal request whose only varying property is whether it targets the main frame.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://web.example/x"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Expects exactly one queued download and returns the given column of it.
     */
    private String download(String column) {
        try (Cursor c = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query())) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow(column));
        }
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idles the main looper so work posted by the click runs before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One pointer per x,y pair, each with an id equal to its index, so POINTER_DOWN and POINTER_UP
     * index bits name the same fingers across calls.
     */
    private static void touch(View v, long t, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private static float[] values(ImageView iv) {
        float[] v = new float[9];
        iv.getImageMatrix().getValues(v);
        return v;
    }

    /**
     * Scale must match within 0.01 and translations within half a pixel.
     */
    private static void assertMatrix(ImageView iv, float scale, float tx, float ty) {
        float[] v = values(iv);
        assertEquals(scale, v[Matrix.MSCALE_X], 0.01);
        assertEquals(tx, v[Matrix.MTRANS_X], 0.5);
        assertEquals(ty, v[Matrix.MTRANS_Y], 0.5);
    }
}
