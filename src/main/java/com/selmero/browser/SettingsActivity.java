/*
 * Builds the settings screen from three rounded card groups in a page from Ui.page. The first
 * holds switches stored through the inherited data toggles. The second has actions that clear the
 * config cache or, after a confirmation dialog, all local data. The third links to the privacy
 * page and shows an about dialog with the installed version.
 */
package com.selmero.browser;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * 设置页：广告拦截开关 / 显示开关 / 清除缓存 / 隐私说明 / 版本信息。
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout content = Ui.page(this, "设置");

        // 1) 功能开关组
        LinearLayout togglesGroup = group();
        // The last argument is the default passed to data.getToggle; ad blocking defaults on, and
        // reading and short drama default off.
        togglesGroup.addView(switchRow("广告拦截", "阻止常见广告联盟域名请求", Const.TOGGLE_AD_BLOCK, true));
        togglesGroup.addView(Ui.divider(this, 16));
        togglesGroup.addView(switchRow("小说阅读", "在底部栏显示「阅读」入口", Const.TOGGLE_NOVEL, false));
        togglesGroup.addView(Ui.divider(this, 16));
        togglesGroup.addView(switchRow("短剧", "在底部栏显示「短剧」入口", Const.TOGGLE_SHORT_DRAMA, false));
        content.addView(togglesGroup);

        // 2) 数据组
        LinearLayout dataGroup = group();
        dataGroup.addView(Ui.row(this, "trash", "清除配置缓存",
                "重新从服务端获取站点配置", v -> {
                    // After the cache is cleared, the inherited config is reloaded from it so this
                    // screen does not keep using the old values.
                    ConfigService.clearCache(this);
                    config = ConfigService.loadCached(this);
                    Ui.toast(this, "配置缓存已清除");
                }));
        dataGroup.addView(Ui.divider(this, 50));
        dataGroup.addView(Ui.row(this, "offline", "清除本机数据",
                "书签、收藏、历史、进度全部删除", v -> confirmClearData()));
        content.addView(dataGroup);

        // 3) 关于组
        LinearLayout aboutGroup = group();
        aboutGroup.addView(Ui.row(this, "notice", "隐私政策", "查看完整隐私说明",
                v -> Ui.openBrowser(this, "https://site.example/privacy/")));
        aboutGroup.addView(Ui.divider(this, 50));
        aboutGroup.addView(Ui.row(this, "privacy", "关于缘诚",
                "Android 原生版 · v" + versionName(),
                v -> new android.app.AlertDialog.Builder(this)
                        .setTitle("关于缘诚")
                        .setMessage("缘诚（Strolla）Android 版\n\n"
                                + "书签、收藏、历史等数据只保存在本机，永不上传。")
                        .setPositiveButton("知道了", null).show()));
        content.addView(aboutGroup);

        TextView foot = Ui.tv(this, "数据只保存在本机 · 永不上传", 11, Const.TEXT_TERTIARY);
        foot.setGravity(Gravity.CENTER);
        Ui.margin(foot, 0, 24, 0, 0);
        content.addView(foot);
    }

    /**
     * Each card is white with a 16dp corner radius, 16dp side margins and a 12dp top margin; its
     * rows are added by the caller.
     */
    private LinearLayout group() {
        LinearLayout g = Ui.vbox(this);
        g.setBackground(Ui.round(Color.WHITE, 16, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), 0);
        g.setLayoutParams(lp);
        return g;
    }

    /**
     * The switch reads its stored value once, when the row is built. Every change is written at
     * once with data.setToggle, with no save step. A null subtitle leaves only the title.
     */
    private LinearLayout switchRow(String title, String subtitle, String key, boolean def) {
        LinearLayout l = Ui.hbox(this);
        l.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 60)));
        Ui.pad(l, 16, 0, 16, 0);
        LinearLayout texts = Ui.vbox(this);
        texts.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        texts.addView(Ui.tv(this, title, 16, Const.TEXT_PRIMARY));
        if (subtitle != null) texts.addView(Ui.tv(this, subtitle, 12, Const.TEXT_SECONDARY));
        l.addView(texts);

        Switch sw = new Switch(this);
        sw.setChecked(data.getToggle(key, def));
        sw.setThumbTintList(android.content.res.ColorStateList.valueOf(Const.PRIMARY));
        sw.setOnCheckedChangeListener((v, checked) -> data.setToggle(key, checked));
        l.addView(sw);
        return l;
    }

    /**
     * data.clearAll runs only from the confirm button; cancel just closes the dialog.
     */
    private void confirmClearData() {
        new android.app.AlertDialog.Builder(this)
                .setTitle("清除本机数据")
                .setMessage("书签、收藏、历史、播放进度将被删除，且无法恢复。")
                .setPositiveButton("确认清除", (d, w) -> {
                    data.clearAll();
                    Ui.toast(this, "本机数据已清除");
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * If the package lookup throws, "1.0" is shown instead.
     */
    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.0";
        }
    }
}
