/*
 * Shows a fixed grid of nearby-place categories and, when one is tapped, hands its name to an
 * external map app as a search keyword. onCreate lays CATEGORIES out three per row using cell and
 * cellLp, and each cell's click calls openMap. That method tries one specific maps package first,
 * then any app that handles a geo: URI, and shows a toast if neither can be started.
 */
package com.selmero.browser;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;

/**
 * 附近：分类入口，点击后跳转地图应用查看该分类的附近结果。
 */
public class NearbyActivity extends BaseActivity {

    /**
     * Parallel to ICONS: category j is drawn with icon j, so both arrays must keep the same order
     * and ICONS must be at least as long.
     */
    private static final String[] CATEGORIES = {
        "美食", "酒店", "电影", "景点",
        "加油站", "药店", "超市", "咖啡", "银行"
    };

    private static final String[] ICONS = {
        "food", "home", "movie", "location",
        "location", "heart", "cart", "food", "mall"
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout content = Ui.page(this, "附近");
        content.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 24));

        TextView tip = Ui.tv(this, "选择分类，用地图查看附近结果", 14, Const.TEXT_SECONDARY);
        tip.setPadding(Ui.dp(this, 2), Ui.dp(this, 4), Ui.dp(this, 2), Ui.dp(this, 14));
        content.addView(tip);

        // With 9 categories and 3 columns the outer loop runs for i = 0, 3 and 6, giving three
        // full rows.
        int columns = 3;
        for (int i = 0; i < CATEGORIES.length; i += columns) {
            LinearLayout line = Ui.hbox(this);
            line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The j < CATEGORIES.length check ends a short final row early; with 10 categories the
            // last row would hold one cell.
            for (int j = i; j < i + columns && j < CATEGORIES.length; j++) {
                line.addView(cell(CATEGORIES[j], ICONS[j]), cellLp());
            }
            content.addView(line);
        }

        TextView note = Ui.tv(this, "定位由地图应用处理，本应用不保存位置", 12, Const.TEXT_TERTIARY);
        note.setGravity(Gravity.CENTER);
        note.setPadding(0, Ui.dp(this, 18), 0, 0);
        content.addView(note);
    }

    private LinearLayout cell(String category, String icon) {
        LinearLayout item = Ui.vbox(this);
        item.setGravity(Gravity.CENTER);
        item.setBackground(Ui.ripple(this, Color.WHITE, 16));
        Ui.padAll(item, 6);

        ImageView image = Ui.icon(this, icon, 26, Const.PRIMARY);
        item.addView(image);

        TextView title = Ui.tv(this, category, 14, Const.TEXT_PRIMARY, true);
        title.setPadding(0, Ui.dp(this, 6), 0, 0);
        title.setGravity(Gravity.CENTER);
        Ui.add(item, title);

        Ui.clickable(item);
        item.setOnClickListener(v -> openMap(category));
        return item;
    }

    private LinearLayout.LayoutParams cellLp() {
        // Width 0 with weight 1 makes the cells in a row share its width equally; each cell is
        // 82dp tall.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 82), 1);
        int pad = Ui.dp(this, 5);
        // With 5dp on both sides, neighbouring cells end up 10dp apart, and each row gets 5dp
        // below it.
        lp.setMargins(pad, 0, pad, pad);
        return lp;
    }

    private void openMap(String category) {
        String q;
        try {
            // The encoded name goes into both URIs; the raw name is used only if UTF-8 encoding
            // throws.
            q = URLEncoder.encode(category, "UTF-8");
        } catch (Exception e) {
            q = category;
        }

        // 优先高德地图，其次任意支持 geo: 的地图应用
        Intent gaode = new Intent(Intent.ACTION_VIEW,
            Uri.parse("androidamap://poi?sourceApplication=haoguangjie&keywords=" + q));
        // Limiting the intent to one package makes resolveActivity return null when that app is
        // absent, so the code moves on to the generic geo: intent.
        gaode.setPackage("com.autonavi.minimap");
        if (gaode.resolveActivity(getPackageManager()) != null) {
            // If starting fails even though the intent resolved, the exception is swallowed and
            // the geo: route is tried next.
            try { startActivity(gaode); return; } catch (Exception ignored) { }
        }

        // geo:0,0 with a q parameter asks the handling app to search for the keyword rather than
        // show fixed coordinates.
        Intent navi = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + q));
        if (navi.resolveActivity(getPackageManager()) != null) {
            try { startActivity(navi); return; } catch (Exception ignored) { }
        }

        // Reached only when neither intent could be started.
        Ui.toast(this, "未安装地图应用，请先安装高德地图或百度地图");
    }
}
