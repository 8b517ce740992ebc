/*
 * Shows one image full-screen on black and lets the user pinch to zoom, drag to pan and double-tap
 * to refit it. Long-press offers to copy the image URL, and the top bar can download the file or
 * open the URL externally. All zoom and pan state lives in one Matrix that is first fitted to the
 * view lazily, on the first touch or pinch after the drawable has loaded. The scale and gesture
 * detectors get every touch event before the manual drag handling reads it.
 */
package com.selmero.browser;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ImagePreviewActivity extends BaseActivity {

    private ImageView image;
    /**
     * Holds only a uniform scale plus a translation, so MSCALE_X reads back the current zoom.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Stays false until resetMatrix fits a loaded drawable into a laid-out view; until then
     * scaling and panning leave the matrix alone.
     */
    private boolean matrixReady = false;
    /**
     * The fit-to-view scale; the zoom limits in onScale are measured relative to it.
     */
    private float baseScale = 1f;
    /**
     * Previous touch position, used to compute each drag delta.
     */
    private float lastX = 0f, lastY = 0f;
    private String url = "";
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.statusBar(this, Color.BLACK, false);
        LinearLayout root = Ui.vbox(this); root.setBackgroundColor(Color.BLACK);
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout top = Ui.hbox(this); top.setBackgroundColor(Color.BLACK);
        top.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));
        top.setPadding(Ui.dp(this,4), 0, Ui.dp(this,4), 0);
        ImageView back = Ui.iconBtn(this, "back", 22, Color.WHITE);
        back.setOnClickListener(v -> finish()); top.addView(back);
        TextView t = Ui.tv(this, "图片预览", 18, Color.WHITE, true); t.setGravity(Gravity.CENTER);
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); top.addView(t);
        TextView save = Ui.tv(this, "保存", 14, Color.WHITE, true);
        save.setPadding(Ui.dp(this,10), Ui.dp(this,10), Ui.dp(this,10), Ui.dp(this,10));
        save.setOnClickListener(v -> saveImage()); top.addView(save);
        TextView open = Ui.tv(this, "打开原图", 14, Const.PRIMARY, true);
        open.setPadding(Ui.dp(this,10), Ui.dp(this,10), Ui.dp(this,4), Ui.dp(this,10));
        open.setOnClickListener(v -> { Ui.openBrowser(this, url); });
        top.addView(open);
        root.addView(top);
        image = new ImageView(this); image.setBackgroundColor(Color.BLACK);
        // FIT_CENTER displays the image until the first successful fit switches to MATRIX.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(image);
        setContentView(root);
        url = extra("url");
        Ui.loadImage(image, url);
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // A pinch that begins before any touch has fitted the matrix tries to fit it here.
            @Override public boolean onScaleBegin(ScaleGestureDetector d) { fitMatrixIfNeeded(); return true; }
            @Override public boolean onScale(ScaleGestureDetector d) {
                // If the drawable or layout is not ready yet, the gesture is consumed without
                // changing anything.
                if (!matrixReady) return true;
                float[] vals = new float[9]; matrix.getValues(vals);
                float cur = vals[Matrix.MSCALE_X];
                // Guards the divisions below against a zero scale.
                if (cur <= 0) return true;
                float f = d.getScaleFactor();
                float newScale = cur * f;
                // 缩放限制在基准比例的 0.6 ~ 5 倍之间
                if (newScale < baseScale * 0.6f) f = baseScale * 0.6f / cur;
                else if (newScale > baseScale * 5f) f = baseScale * 5f / cur;
                // Example: with baseScale 0.5, cur 2.4 and factor 1.2, the new scale 2.88 exceeds
                // 2.5, so f becomes 2.5/2.4 ≈ 1.042 and the zoom lands exactly on the limit.
                matrix.postScale(f, f, d.getFocusX(), d.getFocusY());
                image.setImageMatrix(matrix); return true;
            }
        });
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDoubleTap(MotionEvent e) { resetMatrix(); return true; }
            @Override public void onLongPress(MotionEvent e) { showCopyDialog(); }
        });
        // Returning true claims the whole gesture, so later MOVE and UP events, and double-tap and
        // long-press detection, keep arriving.
        image.setOnTouchListener((v, e) -> {
            scaleDetector.onTouchEvent(e);
            gestureDetector.onTouchEvent(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Fitting on DOWN means a one-finger drag works even if no pinch has happened
                    // yet.
                    fitMatrixIfNeeded(); lastX = e.getX(); lastY = e.getY(); break;
                case MotionEvent.ACTION_MOVE:
                    // Panning is skipped while two fingers are down or a pinch is in progress, so
                    // the two do not fight over the matrix.
                    if (matrixReady && e.getPointerCount()==1 && !scaleDetector.isInProgress()) {
                        float dx = e.getX()-lastX, dy = e.getY()-lastY;
                        if (dx!=0 || dy!=0) { matrix.postTranslate(dx,dy); image.setImageMatrix(matrix); }
                        lastX = e.getX(); lastY = e.getY();
                    } break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Re-anchors the drag to a finger that stays down (index 1 when index 0 lifts),
                    // so the next move measures from a current position.
                    int keep = e.getActionIndex() == 0 ? 1 : 0;
                    lastX = e.getX(keep); lastY = e.getY(keep); break;
            }
            return true;
        });
    }

    /**
     * Fits only once, because matrixReady is never cleared; after that only a double-tap refits.
     */
    private void fitMatrixIfNeeded() { if (matrixReady) return; resetMatrix(); }

    private void resetMatrix() {
        Drawable d = image.getDrawable(); if (d == null) return;
        int iw = d.getIntrinsicWidth(), ih = d.getIntrinsicHeight();
        int vw = image.getWidth(), vh = image.getHeight();
        if (iw<=0 || ih<=0 || vw<=0 || vh<=0) return;
        // Example: a 1000×500 image in a 500×800 view gives s = min(0.5, 1.6) = 0.5, so it is
        // drawn 500×250 and shifted down by (800−250)/2 = 275.
        float s = Math.min(vw/(float)iw, vh/(float)ih);
        baseScale = s; matrix.reset(); matrix.postScale(s,s);
        matrix.postTranslate((vw - iw*s)/2f, (vh - ih*s)/2f);
        // The matrix affects drawing only once the scale type is MATRIX.
        image.setScaleType(ImageView.ScaleType.MATRIX); image.setImageMatrix(matrix);
        matrixReady = true;
    }

    private void showCopyDialog() {
        // With no URL the long-press does nothing.
        if (url.isEmpty()) return;
        new AlertDialog.Builder(this).setTitle("复制图片链接").setMessage(url)
                .setPositiveButton("复制", (d,w) -> {
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (cm!=null) cm.setPrimaryClip(ClipData.newPlainText("image", url));
                    Ui.toast(this,"已复制");
                }).setNegativeButton("取消", null).show();
    }

    private void saveImage() {
        if (url.isEmpty()) { Ui.toast(this, "图片地址为空"); return; }
        try {
            String name = Uri.parse(url).getLastPathSegment();
            if (name == null || name.trim().isEmpty()) name = "image.jpg";
            // Every character outside ASCII letters, digits, dot, underscore and hyphen becomes an
            // underscore, so "my photo.png" becomes "my_photo.png".
            name = name.replaceAll("[^A-Za-z0-9._-]", "_");
            // A non-HTTP(S) URI makes this constructor throw, and a null service makes enqueue
            // throw; both end in the "保存失败" toast.
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
            r.setTitle(name);
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(r);
            Ui.toast(this, "已开始下载到 Downloads");
        } catch (Exception e) { Ui.toast(this, "保存失败"); }
    }
}
