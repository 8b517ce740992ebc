/*
 * Builds the "mine" tab page once in onCreate as a column of cards: a gradient profile header,
 * three grouped lists of rows whose click handlers each start another activity or open a web
 * address, and a version footer. The group helper gives each list card the same white rounded
 * background and margins, and versionName supplies the footer text. Nothing is rebuilt after
 * creation, so the bookmark and history counts in the rows are the ones read while the page was
 * built.
 */
package com.selmero.browser;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 我的页：资料卡、本地数据入口、常用工具与设置入口。
 */
public class MineActivity extends BaseActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.statusBar(this, Color.WHITE, true);
        // Every card below is appended to root, so the order of the addView calls is the on-screen
        // order from top to bottom.
        LinearLayout root = Ui.pageWithTab(this, "我的", "mine");

        // 顶部资料区
        LinearLayout profile = Ui.vbox(this);
        Ui.bgGradient(profile, Const.PRIMARY_START, Const.PRIMARY_END, 16);
        // These margins match the ones group() sets, so the header lines up with the list cards
        // beneath it and keeps the same 12dp spacing.
        Ui.padAll(profile, 20); Ui.margin(profile, 16, 12, 16, 0);
        profile.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView av = new ImageView(this);
        av.setImageResource(Ui.iconRes(this, "ic_launcher"));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56));
        // The 56dp square avatar sits on a rounded fill of 0x33FFFFFF, which is white at alpha
        // 0x33, so the gradient shows through; the 8dp padding insets the icon inside that fill.
        av.setLayoutParams(ap); av.setBackground(Ui.round(0x33FFFFFF, 16, this)); Ui.padAll(av, 8);
        profile.addView(av);
        TextView nick = Ui.tv(this, "晨风", 18, Color.WHITE, true);
        Ui.margin(nick, 0, 10, 0, 0); profile.addView(nick);
        TextView sub = Ui.tv(this, "书签、收藏、历史只保存在本机，永不上传", 12, 0xCCFFFFFF);
        Ui.margin(sub, 0, 4, 0, 0); profile.addView(sub);
        root.addView(profile);

        // 分组：与本地数据相关
        LinearLayout localGroup = group();
        localGroup.addView(Ui.row(this, "privacy", "安全锁", "为收藏与本地数据加一道锁", v -> startActivity(new Intent(this, VaultActivity.class))));
        localGroup.addView(Ui.divider(this, 50));
        // The count is the size of the bookmark list at build time; with 5 saved bookmarks the
        // subtitle reads 已保存 5 个网址.
        localGroup.addView(Ui.row(this, "bookmark", "书签", "已保存 " + data.getBookmarks().size() + " 个网址", v -> startActivity(new Intent(this, BookmarkActivity.class))));
        localGroup.addView(Ui.divider(this, 50));
        localGroup.addView(Ui.row(this, "clock", "浏览历史", "最近 " + data.getHistory().size() + " 条记录", v -> startActivity(new Intent(this, HistoryActivity.class))));
        localGroup.addView(Ui.divider(this, 50));
        // Passing null gives this row no subtitle, unlike the other rows.
        localGroup.addView(Ui.row(this, "download", "下载管理", null, v -> startActivity(new Intent(this, DownloadActivity.class))));
        root.addView(localGroup);

        // 分组：外链与工具
        LinearLayout toolsGroup = group();
        // Unlike its neighbours, this row passes a web address to Ui.openBrowser instead of
        // starting an activity.
        toolsGroup.addView(Ui.row(this, "link", "线上网站", "forum.example 手机版", v -> Ui.openBrowser(this, "https://forum.example/?mobile=yes")));
        toolsGroup.addView(Ui.divider(this, 50));
        toolsGroup.addView(Ui.row(this, "cloud", "快递查询", "输入单号查物流轨迹", v -> startActivity(new Intent(this, PackageActivity.class))));
        toolsGroup.addView(Ui.divider(this, 50));
        toolsGroup.addView(Ui.row(this, "folder", "网盘资源", "夸克 / 百度 / UC / 迅雷 资源搜索", v -> startActivity(new Intent(this, NetDiskSearchActivity.class))));
        toolsGroup.addView(Ui.divider(this, 50));
        toolsGroup.addView(Ui.row(this, "video", "本地视频", "播放手机里的视频", v -> startActivity(new Intent(this, LocalVideoActivity.class))));
        root.addView(toolsGroup);

        // 分组：关注、备份与设置
        LinearLayout settingsGroup = group();
        settingsGroup.addView(Ui.row(this, "notice", "关注公众号", "第一时间收到活动与优惠", v -> startActivity(new Intent(this, FollowActivity.class))));
        settingsGroup.addView(Ui.divider(this, 50));
        settingsGroup.addView(Ui.row(this, "upload", "数据备份", "导出 / 导入本机数据", v -> startActivity(new Intent(this, BackupActivity.class))));
        settingsGroup.addView(Ui.divider(this, 50));
        settingsGroup.addView(Ui.row(this, "settings", "设置", "广告拦截、夜间模式、清理缓存", v -> startActivity(new Intent(this, SettingsActivity.class))));
        root.addView(settingsGroup);

        // 版本
        TextView ver = Ui.tv(this, "晨风 Android v" + versionName(), 11, Const.TEXT_TERTIARY);
        ver.setGravity(Gravity.CENTER); Ui.margin(ver, 0, 20, 0, 0);
        root.addView(ver);
    }

    /**
     * Creates one empty card; callers fill it with rows and dividers and then add it to the page
     * themselves.
     */
    private LinearLayout group() {
        LinearLayout g = Ui.vbox(this);
        g.setBackground(Ui.round(Color.WHITE, 16, this));
        // Only the top margin is set, so the 12dp gap between cards comes from each card's own
        // top margin and the last card has none below it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), 0);
        g.setLayoutParams(lp); return g;
    }

    /**
     * Reads versionName from this app's own package info; any exception from the lookup falls back
     * to the literal 1.0, so the footer then reads v1.0.
     */
    private String versionName() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "1.0"; }
    }
}
