/*
 * Builds a screen that lists the phone's videos from the media store: a 16:9 stage on top, a title
 * row with a count, and a list host below. onCreate builds the views and then checks permission.
 * Once access is granted, loadVideos runs the query inside a task given to Http.runOnPool and
 * passes the items to render through Http.postMain. render and renderEmpty fill the videos list,
 * which the stage's click listener reads to play its first entry, the most recently modified
 * video. Both the stage and the retry button ask for permission again when it is missing.
 */
package com.selmero.browser;

import android.Manifest;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmero.browser.Models.ResourceItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 本地视频播放器：顶部 16:9 视频舞台（点击播放最近视频），
 * 下方"本地视频 · 数量"分区 + 视频列表卡片；均来自手机媒体库。
 */
public class LocalVideoActivity extends BaseActivity {
    /**
     * Request code shared by every requestPermissions call here, so onRequestPermissionsResult can
     * tell this request apart from others.
     */
    private static final int REQ_MEDIA = 2001;
    /**
     * Picks the single read permission that matches the running API level, chosen once when the
     * class loads; every permission check and request uses this array.
     */
    private static final String[] PERMS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.READ_MEDIA_VIDEO}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

    private LinearLayout listHost;
    private TextView stageTitle, stageDesc, countView;
    /**
     * Shared between render/renderEmpty, which replace its contents, and the stage click listener,
     * which plays index 0, so it always mirrors what the list currently shows.
     */
    private final List<ResourceItem> videos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = Ui.pageWithTab(this, "播放器", "player");
        content.addView(buildStage());
        content.addView(buildSection());
        listHost = Ui.vbox(this);
        content.addView(listHost);
        // Must run after listHost and the stage text views exist, because loadVideos and
        // renderEmpty write into them.
        checkPermission();
    }

    // 顶部 16:9 深色视频舞台
    private View buildStage() {
        FrameLayout stage = new FrameLayout(this);
        int w = Ui.screenWidth(this) - Ui.dp(this, 32);
        // Integer math keeps a 16:9 ratio, e.g. a width of 1000 px gives 1000 * 9 / 16 = 562 px.
        int h = w * 9 / 16;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.setMargins(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), 0);
        stage.setLayoutParams(lp);
        stage.setBackground(Ui.round(0xFF15181D, 18, this));
        // Clips children to the rounded background so the corners stay rounded.
        stage.setClipToOutline(true);

        // 角标：本地播放器
        TextView badge = Ui.tv(this, "本地播放器", 11, 0x99FFFFFF);
        badge.setBackground(Ui.round(0x33FFFFFF, 999, this));
        badge.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP);
        blp.setMargins(Ui.dp(this, 14), Ui.dp(this, 12), 0, 0);
        stage.addView(badge, blp);

        // 居中：半透明圆底大播放图标
        LinearLayout center = Ui.vbox(this);
        center.setGravity(Gravity.CENTER);
        center.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        FrameLayout playWrap = new FrameLayout(this);
        playWrap.setBackground(Ui.round(0x26FFFFFF, 34, this));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(Ui.dp(this, 68), Ui.dp(this, 68));
        pp.bottomMargin = Ui.dp(this, 14);
        playWrap.setLayoutParams(pp);
        ImageView playIcon = Ui.icon(this, "play", 30, 0xE6FFFFFF);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(Ui.dp(this, 30), Ui.dp(this, 30), Gravity.CENTER);
        playIcon.setLayoutParams(ip);
        playWrap.addView(playIcon);
        center.addView(playWrap);

        stageTitle = Ui.tv(this, "还没有可播放的视频", 14, 0xE6FFFFFF, true);
        stageTitle.setSingleLine(true);
        stageTitle.setEllipsize(TextUtils.TruncateAt.END);
        stageTitle.setGravity(Gravity.CENTER);
        center.addView(stageTitle);
        stageDesc = Ui.tv(this, "把视频放进手机，就会出现在下方列表", 11, 0x80FFFFFF);
        stageDesc.setGravity(Gravity.CENTER);
        Ui.margin(stageDesc, 0, 4, 0, 0);
        center.addView(stageDesc);
        stage.addView(center);

        stage.setOnClickListener(v -> {
            // Without access the tap only re-requests permission; a later grant loads the list
            // through onRequestPermissionsResult.
            if (!hasPermission()) {
                requestPermissions(PERMS, REQ_MEDIA);
                return;
            }
            if (videos.isEmpty()) { Ui.toast(this, "还没有可播放的视频"); return; }
            // The query is sorted by modification date descending, so index 0 is the newest video.
            ResourceItem first = videos.get(0);
            Ui.openVideo(this, first.url, first.name);
        });
        Ui.clickable(stage);
        return stage;
    }

    private LinearLayout buildSection() {
        LinearLayout row = Ui.hbox(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 4));
        row.setLayoutParams(lp);
        // Weight 1 with zero width lets the title take the leftover space and pushes countView to
        // the right edge.
        row.addView(Ui.tv(this, "本地视频", 16, Const.TEXT_PRIMARY, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        countView = Ui.tv(this, "", 11, Const.TEXT_TERTIARY);
        // Hidden until render knows the count; renderEmpty hides it again.
        countView.setVisibility(View.GONE);
        row.addView(countView);
        return row;
    }

    private void checkPermission() { if (hasPermission()) loadVideos(); else requestPermissions(PERMS, REQ_MEDIA); }

    private boolean hasPermission() {
        // Returns true only when every entry in PERMS is granted.
        for (String p : PERMS) if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_MEDIA) {
            // Re-checks the real grant state instead of reading grantResults, so the result holds
            // even if the dialog was dismissed.
            if (hasPermission()) loadVideos();
            else renderEmpty("没有读取视频权限", "授权后才能列出手机里的视频");
        }
    }

    private void loadVideos() {
        // Replaces any earlier list or retry button with a loading view while the query runs.
        listHost.removeAllViews();
        listHost.addView(Ui.loading(this));
        Http.runOnPool(() -> {
            List<ResourceItem> items = new ArrayList<>();
            try {
                // The projection order fixes the column indexes read below: 0 id, 1 name, 2
                // duration, 3 size.
                Cursor c = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE},
                        null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
                if (c != null) {
                    while (c.moveToNext()) {
                        ResourceItem item = new ResourceItem();
                        long id = c.getLong(0);
                        // Falls back to a generic label when the media store has no display name.
                        item.name = c.getString(1) == null ? "视频" : c.getString(1);
                        long dur = c.getLong(2), size = c.getLong(3);
                        // The content URI built from the row id is what openVideo receives as the
                        // item's url.
                        item.url = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id).toString();
                        // Whole mebibytes by integer division: 5,000,000 bytes gives 4 MB, and
                        // anything under 1 MiB shows 0 MB.
                        item.desc = formatDuration(dur) + " · " + (size / 1024 / 1024) + " MB";
                        items.add(item);
                    }
                    c.close();
                }
            } catch (Exception ignored) {}
            // Posts rendering back through Http.postMain, since render changes views and the
            // shared videos list.
            Http.postMain(() -> render(items));
        });
    }

    private void render(List<ResourceItem> list) {
        videos.clear();
        videos.addAll(list);
        listHost.removeAllViews();
        // An empty result shows the retry state instead of a card and also clears the stage text
        // set by an earlier load.
        if (list.isEmpty()) { renderEmpty("还没有可播放的视频", "把视频放进手机，就会出现在这里"); return; }
        stageTitle.setText(list.get(0).name);
        // Stage text advertises the same first item the stage click plays.
        stageDesc.setText("点击播放最近视频 · 共 " + list.size() + " 个");
        countView.setText("共 " + list.size() + " 个");
        countView.setVisibility(View.VISIBLE);
        LinearLayout card = Ui.vbox(this);
        card.setBackground(Ui.round(Color.WHITE, 16, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), 0);
        card.setLayoutParams(lp);
        for (int i = 0; i < list.size(); i++) {
            ResourceItem v = list.get(i);
            card.addView(Ui.row(this, "video", v.name, v.desc, x -> Ui.openVideo(this, v.url, v.name)));
            // Adds dividers only between rows, so three videos get two dividers and one video gets
            // none.
            if (i < list.size() - 1) card.addView(Ui.divider(this, 50));
        }
        listHost.addView(card);
    }

    private void renderEmpty(String title, String desc) {
        // Clearing videos makes a stage tap show the "no video" toast instead of playing a stale
        // entry.
        videos.clear();
        stageTitle.setText(title);
        stageDesc.setText(desc);
        countView.setVisibility(View.GONE);
        listHost.removeAllViews();
        TextView retry = Ui.outlineButton(this, "刷新视频列表", Const.PRIMARY);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 36));
        lp.gravity = Gravity.CENTER;
        lp.topMargin = Ui.dp(this, 16);
        retry.setLayoutParams(lp);
        retry.setOnClickListener(v -> {
            // With permission the list reloads in place; otherwise the request goes out again and
            // the result handler decides.
            if (hasPermission()) { loadVideos(); Ui.toast(this, "已刷新本地视频"); }
            else requestPermissions(PERMS, REQ_MEDIA);
        });
        listHost.addView(retry);
    }

    private String formatDuration(long ms) {
        // Splits milliseconds into minutes and seconds, dropping the leftover milliseconds.
        long sec = ms / 1000, m = sec / 60, s = sec % 60;
        // An hour or more switches to h:mm:ss, e.g. 3,725,000 ms gives sec 3725, m 62, s 5, shown
        // as 1:02:05; 95,000 ms stays short as 1:35.
        if (m >= 60) return String.format(Locale.CHINA, "%d:%02d:%02d", m / 60, m % 60, s);
        return String.format(Locale.CHINA, "%d:%02d", m, s);
    }
}
