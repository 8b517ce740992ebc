/*
 * Shows a full-screen camera preview with a scan frame and torch button, and decodes QR codes and
 * barcodes from preview frames on the device with ZXing. Surface callbacks and lifecycle methods
 * open and release the camera. Each preview frame goes to onPreview, which sends at most one frame
 * at a time to a background decode, gated by decoding. The first non-empty result is posted to
 * handleResult on the main thread. handleResult sets handled, releases the camera and shows a
 * dialog. Cancelling that dialog clears handled and reopens the camera to resume scanning.
 */
package com.selmero.browser;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 扫一扫：Camera1 预览帧 → ZXing 解码，支持二维码 / 条码识别。
 * 在本地完成解码，不上传任何图像。
 */
public class ScanActivity extends BaseActivity implements SurfaceHolder.Callback {

    private SurfaceView surfaceView;
    private Camera camera;

    /**
     * One reader is shared by every decode. Its TRY_HARDER hint is set once in onCreate, and the
     * decoding flag keeps two decodes from using it at once.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private TextView hint;
    /**
     * True while a frame is being decoded; frames arriving meanwhile are dropped.
     */
    private boolean decoding = false;
    /**
     * Set once a result is shown, which stops all frame handling until the dialog is cancelled.
     */
    private boolean handled = false;

    private static final int REQ_CAMERA = 1001;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.statusBar(this, Color.BLACK, false);
        buildUi();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);

        // Without the permission, openCamera returns without opening. The request is answered in
        // onRequestPermissionsResult, and onResume retries the open once the surface is valid.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    private void buildUi() {
        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(this);
        root.addView(surfaceView, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(this);

        // 顶部取景框 + 提示
        android.widget.FrameLayout overlay = new android.widget.FrameLayout(this);
        root.addView(overlay, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 扫描框
        android.view.View frame = new android.view.View(this);
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
        gd.setColor(Color.TRANSPARENT);
        gd.setStroke(Ui.dp(this, 2), Const.PRIMARY);
        gd.setCornerRadius(Ui.dp(this, 12));
        frame.setBackground(gd);
        // The scan frame is a square 68% of the screen width; for example, a 1080px-wide screen
        // gives 734px.
        int size = (int) (Ui.screenWidth(this) * 0.68);
        android.widget.FrameLayout.LayoutParams fp =
                new android.widget.FrameLayout.LayoutParams(size, size, Gravity.CENTER);
        overlay.addView(frame, fp);

        hint = Ui.tv(this, "将二维码 / 条码放入框内，即可自动识别",
                14, Color.WHITE);
        hint.setGravity(Gravity.CENTER);
        android.widget.FrameLayout.LayoutParams hp =
                new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // Centre gravity plus a top margin of the frame size and 40dp pushes the hint down from
        // the centre so it sits below the frame.
        hp.topMargin = Ui.dp(this, 40) + size;
        overlay.addView(hint, hp);

        // 顶部栏
        LinearLayout top = Ui.hbox(this);
        android.widget.FrameLayout.LayoutParams tp =
                new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 52), Gravity.TOP);
        overlay.addView(top, tp);
        Ui.pad(top, 4, 0, 4, 0);
        ImageView back = Ui.iconBtn(this, "back", 22, Color.WHITE);
        back.setOnClickListener(v -> finish());
        top.addView(back);
        TextView t = Ui.tv(this, "扫一扫", 18, Color.WHITE, true);
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        t.setGravity(Gravity.CENTER);
        top.addView(t);
        ImageView flash = Ui.iconBtn(this, "fire", 22, Color.WHITE);
        flash.setOnClickListener(v -> toggleTorch(flash));
        top.addView(flash);

        // 底部提示
        LinearLayout bottom = Ui.hbox(this);
        android.widget.FrameLayout.LayoutParams bp =
                new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        bp.bottomMargin = Ui.dp(this, 48);
        overlay.addView(bottom, bp);
        TextView tip = Ui.tv(this, "识别在本机完成，不会上传", 12, 0x99FFFFFF);
        bottom.addView(tip);

        setContentView(root);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // An empty result array, as when the request is interrupted, is treated the same as a
        // denial and closes the screen.
        if (code == REQ_CAMERA && (res.length == 0 || res[0] != PackageManager.PERMISSION_GRANTED)) {
            Ui.toast(this, "需要相机权限才能扫码");
            finish();
        }
    }

    // ---------- SurfaceHolder.Callback ----------
    @Override
    public void surfaceCreated(SurfaceHolder h) { openCamera(h); }
    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
        if (camera != null) {
            try { camera.setPreviewDisplay(h); camera.startPreview(); }
            catch (Exception ignored) {}
        }
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder h) { releaseCamera(); }

    // ---------- camera ----------
    private int previewW = 1280, previewH = 720;

    private void openCamera(SurfaceHolder holder) {
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) return;
        try {
            // One try covers the whole setup sequence, so any failure in it shows a single toast.
            camera = Camera.open();
            Camera.Parameters p = camera.getParameters();
            // 选宽度不超过 1920 的最大预览尺寸
            List<Camera.Size> sizes = p.getSupportedPreviewSizes();
            // Picks the largest area whose width is at most 1920. For example, from 1280x720,
            // 1920x1080 and 3840x2160 it picks 1920x1080. With none that narrow, the first is kept.
            Camera.Size best = null;
            for (Camera.Size s : sizes) {
                if (s.width <= 1920 && (best == null || s.width * s.height > best.width * best.height)) best = s;
            }
            if (best == null) best = sizes.get(0);
            previewW = best.width; previewH = best.height;
            p.setPreviewSize(previewW, previewH);
            // 连续自动聚焦
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            // NV21 starts with a full w×h luminance plane, which is what PlanarYUVLuminanceSource
            // reads.
            p.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(p);
            // This rotates only the on-screen preview; frames passed to onPreview stay in sensor
            // orientation and are decoded as given.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // Frames arrive on the looper of the thread that opened the camera, here the main
            // thread, so the checks in onPreview run there.
            camera.setPreviewCallback((data, cam) -> onPreview(data, cam));
        } catch (Exception e) {
            Ui.toast(this, "相机启动失败");
        }
    }

    /**
     * The frame and dimensions are copied before going to the background task, so that task never
     * touches the camera's array or later changes to previewW/H.
     */
    private void onPreview(byte[] nv21, Camera cam) {
        if (decoding || handled) return;
        decoding = true;
        byte[] frame = nv21.clone();
        int w = previewW, h = previewH;

        Http.runOnPool(() -> { // 放后台避免卡顿
            Result result = null;
            try {
                // The crop is the whole frame (0, 0, w, h), not just the on-screen square, and the
                // image is not mirrored.
                PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                        frame, w, h, 0, 0, w, h, false);
                BinaryBitmap bin = new BinaryBitmap(new HybridBinarizer(src));
                result = reader.decodeWithState(bin);
            } catch (Exception e) {
                // NotFound 常见，吞掉即可
            } finally {
                // Runs whether or not decoding succeeded. It clears the reader's per-frame state
                // and reopens the gate for the next frame. A NotFound result is the normal case.
                reader.reset();
                decoding = false;
            }
            final Result r = result;
            if (r != null) Http.postMain(() -> handleResult(r.getText()));
        });
    }

    private void handleResult(String text) {
        // A second result posted before this one is handled is ignored. Null or empty text leaves
        // scanning running.
        if (handled || text == null || text.isEmpty()) return;
        handled = true;
        releaseCamera();
        if (hint != null) hint.setText("已识别");
        // 弹结果 + 按钮
        new android.app.AlertDialog.Builder(this)
                .setTitle("识别结果")
                .setMessage(text)
                .setPositiveButton("打开", (d, w) -> {
                    if (Const.isUrl(text)) {
                        Ui.openBrowser(this, text.matches("(?i)^https?://.*") ? text : "https://" + text);
                    } else {
                        // Text that is not a URL becomes a Bing search query.
                        Ui.openBrowser(this, "https://www.bing.com/search?q=" + urlEncode(text));
                    }
                    finish();
                })
                .setNeutralButton("复制", (d, w) -> {
                    android.content.ClipboardManager cm =
                            (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (cm != null) cm.setPrimaryClip(
                            android.content.ClipData.newPlainText("scan", text));
                    Ui.toast(this, "已复制");
                    finish();
                })
                .setNegativeButton("取消", (d, w) -> {
                    // Resumes scanning on the existing surface; the hint keeps its "已识别" text.
                    handled = false;
                    openCamera(surfaceView.getHolder());
                })
                .show();
    }

    private String urlEncode(String s) {
        try { return java.net.URLEncoder.encode(s, "UTF-8"); }
        catch (Exception e) { return s; }
    }

    private boolean torchOn = false;
    private void toggleTorch(ImageView btn) {
        // Does nothing while no camera is open. The button tint shows the torch state.
        if (camera == null) return;
        try {
            Camera.Parameters p = camera.getParameters();
            torchOn = !torchOn;
            p.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH
                    : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
            btn.setColorFilter(torchOn ? Const.PRIMARY : Color.WHITE);
        } catch (Exception ignored) {}
    }

    private void releaseCamera() {
        if (camera != null) {
            try {
                // Clearing the callback first stops frames from arriving while the preview stops.
                // camera is nulled even if release throws, so a later openCamera starts fresh.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (Exception ignored) {}
            camera = null;
        }
    }

    @Override
    protected void onPause() { super.onPause(); releaseCamera(); }
    @Override
    protected void onResume() {
        super.onResume();
        // Reopens only when the surface is already valid; otherwise surfaceCreated will open the
        // camera when the surface appears.
        if (camera == null && surfaceView != null && surfaceView.getHolder().getSurface() != null
                && surfaceView.getHolder().getSurface().isValid()) {
            openCamera(surfaceView.getHolder());
        }
    }
    @Override
    protected void onDestroy() { super.onDestroy(); releaseCamera(); }
}
