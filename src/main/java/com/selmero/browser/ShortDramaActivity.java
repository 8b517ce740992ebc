/*
 * Shows drama items as a two-column grid of poster cards fetched through DramaApi. It first asks
 * for the "短剧" category, and if that list comes back empty it asks once more with an empty
 * category. The items list holds the last successful result, and render() rebuilds the grid from
 * it. Tapping a card opens DramaDetailActivity with the item's id and title.
 */
package com.selmero.browser;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 短剧页：分类优先「短剧」，为空自动回退全部。两列海报网格。 */
public class ShortDramaActivity extends BaseActivity {

    private LinearLayout content;
    private LinearLayout gridHost;
    private final List<Models.DramaItem> items = new ArrayList<>();
    /**
     * Keeps the empty-category retry to at most one per onCreate, so an empty second result is
     * shown as is instead of looping.
     */
    private boolean fallbackTried = false;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        content = Ui.pageWithTab(this, "短剧", "shortDrama");
        gridHost = Ui.vbox(this);
        content.addView(gridHost, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gridHost.addView(Ui.loading(this));
        fallbackTried = false;
        load("短剧");
    }

    private void load(final String cat) {
        // Always asks for page 1 with 20 items; the screen has no paging.
        DramaApi.list(cat, "", 1, 20, "", "", new MallApi.Cb<Models.DramaListResult>() {
            public void ok(Models.DramaListResult r) {
                // Example: "短剧" returns 0 items, so the flag is set and load("") runs. If that
                // also returns 0, the check fails on the category name and the empty state is
                // shown.
                if (r.list.isEmpty() && "短剧".equals(cat) && !fallbackTried) { fallbackTried = true; load(""); return; }
                // Each success replaces the whole list rather than appending to it.
                items.clear(); items.addAll(r.list); render();
            }
            // A failure leaves items unchanged, which is empty on first load, so the grid shows
            // the empty message together with the toast.
            public void fail(String msg) { render(); Ui.toast(ShortDramaActivity.this, msg); }
        });
    }

    private void render() {
        gridHost.removeAllViews();
        if (items.isEmpty()) { gridHost.addView(Ui.empty(this, "暂无短剧内容")); return; }
        // i advances only inside the inner loop, one per filled cell. With 5 items this makes 3
        // rows, and the last row gets a weight-1 spacer so its single card keeps half the width.
        for (int i = 0; i < items.size();) {
            LinearLayout row = Ui.hbox(this);
            for (int c = 0; c < 2; c++) {
                if (i < items.size()) { row.addView(cell(items.get(i))); i++; }
                else { View sp = new View(this); sp.setLayoutParams(Ui.lp(0, 1, 1, this)); row.addView(sp); }
            }
            Ui.margin(row, 8, 10, 8, 0);
            gridHost.addView(row);
        }
    }

    private LinearLayout cell(final Models.DramaItem d) {
        LinearLayout card = Ui.vbox(this);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        p.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
        card.setLayoutParams(p);
        ImageView cover = new ImageView(this);
        // Every cover has a fixed 210dp height and is center-cropped, so all rows line up whatever
        // the image size.
        cover.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 210)));
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(Ui.round(Const.INPUT_BG, 12, this));
        // Clipping to the outline makes the image take the rounded corners of its background.
        cover.setClipToOutline(true);
        Ui.loadImage(cover, d.cover);
        card.addView(cover);
        TextView t = Ui.tv(this, d.title, 14, Const.TEXT_PRIMARY);
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
        Ui.pad(t, 0, 6, 0, 0);
        card.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The update-note line is added only when the note is not empty.
        if (!d.updateNote.isEmpty()) {
            TextView m = Ui.tv(this, d.updateNote, 11, Const.TEXT_TERTIARY);
            m.setSingleLine(true);
            m.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(m, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        card.setOnClickListener(v -> {
            Intent i = new Intent(this, DramaDetailActivity.class);
            i.putExtra("id", d.id); i.putExtra("title", d.title);
            startActivity(i);
        });
        Ui.clickable(card);
        return card;
    }
}
