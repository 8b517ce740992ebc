/*
 * Builds a page that helps the user follow a WeChat official account. onCreate lays out an intro
 * card, then a QR area whose content depends on whether the bundled asset decodes through loadQr,
 * then the action buttons from buildActions, and finally a notice. The bitmap is not kept in a
 * field, so buildActions and saveQr call loadQr again and re-read and re-decode the asset each
 * time. The buttons lead to saveQr, copyName and openWeChat, and each of these reports its outcome
 * with a toast.
 */
package com.selmero.browser;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;

/** 关注公众号页。
 *
 *  二维码以打包资源 [QR_ASSET] 加载：
 *   1) 页面内展示二维码，可一键「保存到相册」（Android 10 以下提示截图）；
 *   2) 引导用户用微信「扫一扫 → 相册」识别相册中的二维码完成关注；
 *   3) 同时提供「复制公众号名称」+「打开微信」辅助搜索关注；无二维码时改为搜索指引。
 */
public class FollowActivity extends BaseActivity {

    /** 微信公众号名称 */
    private static final String MP_NAME = "晴川在线";

    /** 打包在 assets/ 下的公众号二维码图片。 */
    private static final String QR_ASSET = "wechat_qr.jpg";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Every later section is appended to the container that Ui.page returns, so the order of
        // the addView calls below is the on-screen order from top to bottom.
        LinearLayout root = Ui.page(this, "关注公众号");

        // 引导说明卡
        LinearLayout tip = Ui.vbox(this);
        tip.setBackground(Ui.round(Color.WHITE, 16, this));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.setMargins(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), 0);
        tip.setLayoutParams(tlp);
        Ui.padAll(tip, 18);
        tip.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView icon = new ImageView(this);
        icon.setImageResource(Ui.iconRes(this, "ic_launcher"));
        icon.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56)));
        icon.setBackground(Ui.round(Const.PRIMARY_LIGHT, 16, this));
        Ui.padAll(icon, 8);
        tip.addView(icon);

        TextView mpName = Ui.tv(this, MP_NAME, 18, Const.TEXT_PRIMARY, true);
        Ui.margin(mpName, 0, 10, 0, 0);
        tip.addView(mpName);

        TextView sub = Ui.tv(this, "关注后第一时间收到活动、优惠与新功能通知", 12, Const.TEXT_SECONDARY);
        sub.setGravity(Gravity.CENTER);
        Ui.margin(sub, 0, 4, 0, 0);
        tip.addView(sub);
        root.addView(tip);

        // 二维码区
        Bitmap qr = loadQr();
        LinearLayout qrBox = Ui.vbox(this);
        qrBox.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.margin(qrBox, 16, 16, 16, 0);
        if (qr != null) {
            ImageView qrIv = new ImageView(this);
            qrIv.setImageBitmap(qr);
            qrIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The QR image sits in a fixed 220dp square, and FIT_CENTER scales the bitmap inside
            // it, keeping its aspect ratio within the 10dp padding of the white rounded
            // background.
            qrIv.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 220), Ui.dp(this, 220)));
            qrIv.setBackground(Ui.round(Color.WHITE, 16, this));
            Ui.padAll(qrIv, 10);
            qrBox.addView(qrIv);
            TextView hint = Ui.tv(this, "保存到相册后，用微信「扫一扫 → 相册」识别即可关注", 12, Const.TEXT_SECONDARY);
            hint.setGravity(Gravity.CENTER);
            Ui.margin(hint, 0, 12, 0, 0);
            qrBox.addView(hint);
        } else {
            // 兜底：无二维码素材时给出搜索指引
            LinearLayout qrFallback = Ui.vbox(this);
            qrFallback.setBackground(Ui.round(Color.WHITE, 16, this));
            qrFallback.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Ui.padAll(qrFallback, 24);
            qrFallback.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView searchHint = Ui.tv(this, "在微信中搜索公众号", 12, Const.TEXT_SECONDARY);
            searchHint.setGravity(Gravity.CENTER);
            qrFallback.addView(searchHint);
            TextView fallbackName = Ui.tv(this, MP_NAME, 22, Const.PRIMARY, true);
            fallbackName.setGravity(Gravity.CENTER);
            Ui.margin(fallbackName, 0, 8, 0, 0);
            qrFallback.addView(fallbackName);
            TextView searchSteps = Ui.tv(this, "打开微信 → 搜索「" + MP_NAME + "」→ 点击关注", 12, Const.TEXT_SECONDARY);
            searchSteps.setGravity(Gravity.CENTER);
            Ui.margin(searchSteps, 0, 10, 0, 0);
            qrFallback.addView(searchSteps);
            qrBox.addView(qrFallback);
        }
        root.addView(qrBox);

        // 操作区
        buildActions(root);

        // 公示
        TextView notice = Ui.tv(this, "公众号内容由微信提供服务，本应用仅作关注引导", 11, Const.TEXT_TERTIARY);
        notice.setGravity(Gravity.CENTER);
        Ui.margin(notice, 16, 20, 16, 24);
        root.addView(notice);
    }

    /** 安全加载二维码（失败/缺失返回 null，不抛异常）。 */
    private Bitmap loadQr() {
        // Try-with-resources closes the asset stream whether or not decoding succeeds. Any
        // exception, such as the IOException for a missing asset, becomes null, and decodeStream
        // also returns null for data it cannot decode, so callers need only a null check.
        try (InputStream is = getAssets().open(QR_ASSET)) {
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds the save button only when the QR loads, then a centred row with the copy and open
     * buttons. Both the save button and the copy button's style depend on a fresh loadQr call, so
     * they always agree with the QR area built in onCreate.
     */
    private void buildActions(LinearLayout root) {
        // 保存二维码到相册（有二维码时显示）
        if (loadQr() != null) {
            TextView save = Ui.primaryButton(this, "保存二维码到相册");
            // The save button is full width and 46dp tall, with 16dp side margins and a 16dp gap
            // above it.
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 46));
            slp.setMargins(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), 0);
            save.setLayoutParams(slp);
            save.setOnClickListener(v -> saveQr());
            root.addView(save);
        }

        LinearLayout row = Ui.hbox(this);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.margin(row, 16, 18, 16, 0);
        // With a QR image the save button is the primary action, so copy is drawn as an outline
        // button. Without one, copy becomes the primary button of the page.
        TextView copy = loadQr() != null
                ? Ui.outlineButton(this, "复制公众号名称", Const.PRIMARY)
                : Ui.primaryButton(this, "复制公众号名称");
        copy.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 160), Ui.dp(this, 44)));
        copy.setOnClickListener(v -> copyName());
        row.addView(copy);

        TextView open = Ui.outlineButton(this, "打开微信", Const.PRIMARY);
        open.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 120), Ui.dp(this, 44)));
        Ui.margin(open, 12, 0, 0, 0);
        open.setOnClickListener(v -> openWeChat());
        row.addView(open);
        root.addView(row);
    }

    /** 将打包二维码保存到系统相册（Android 10+ 用 MediaStore）。 */
    private void saveQr() {
        // The bitmap is decoded again from assets because onCreate keeps no reference to the
        // displayed one.
        Bitmap qr = loadQr();
        if (qr == null) { Ui.toast(this, "二维码未配置"); return; }
        // Below Android 10 (Q) the method stops after a toast that asks for a screenshot. Only Q
        // and later reach the MediaStore insert, which relies on the RELATIVE_PATH column.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Ui.toast(this, "请截图二维码，再用微信「扫一扫 → 相册」识别");
            return;
        }
        try {
            // The new gallery entry is described by a display name, a JPEG MIME type and a folder
            // under Pictures.
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, "haoguangjie_qrcode.jpg");
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/好逛街");
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // A null Uri is turned into an exception, so a failed insert shows the same failure
            // toast as a failed write.
            if (uri == null) throw new IllegalStateException("insert failed");
            try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                // The asset bitmap is re-encoded as JPEG at quality 95. The enclosing try closes
                // the stream before the success toast is shown.
                qr.compress(Bitmap.CompressFormat.JPEG, 95, os);
            }
            Ui.toast(this, "已保存到相册，打开微信「扫一扫 → 相册」即可识别关注");
        } catch (Exception e) {
            Ui.toast(this, "保存失败，请截图后用微信「扫一扫 → 相册」识别");
        }
    }

    private void copyName() {
        try {
            // Any exception while getting the clipboard or setting the clip falls through to the
            // toast that asks the user to type the name by hand.
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("公众号", MP_NAME));
            Ui.toast(this, "已复制「" + MP_NAME + "」，打开微信搜索即可关注");
        } catch (Exception e) {
            Ui.toast(this, "复制失败，请手动输入公众号名称");
        }
    }

    private void openWeChat() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://"));
        if (intent.resolveActivity(getPackageManager()) != null) {
            try { startActivity(intent); return; } catch (Exception ignored) {}
        }
        Ui.toast(this, "未安装微信，请先安装微信");
    }
}
