/*
 * Shows one title's detail page: a loading view until DramaApi.detail answers, then a header card,
 * a row of playback-line chips when the title has lines, and a four-column grid of episode
 * buttons. The loaded detail and the selected line number are fields that the render methods
 * share. Tapping a line chip redraws only the chip row. Each episode button reads the current line
 * when it is tapped, asks DramaApi.playUrl for the address and hands it to the video player.
 */
package com.selmero.browser;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** 影视详情页：信息卡、播放线路和选集网格。 */
public class DramaDetailActivity extends BaseActivity {

    private LinearLayout content;
    private LinearLayout lineRow;
    /**
     * Null until the detail request succeeds; render, headCard, renderLines and the episode clicks
     * all read it, so none of them may run before ok.
     */
    private Models.DramaDetail detail;
    private String id;
    /** The selected line; the first line once the detail has loaded. */
    private int line = 1;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        id = extra("id");
        content = Ui.page(this, extra("title"));
        content.addView(Ui.loading(this));
        DramaApi.detail(id, new MallApi.Cb<Models.DramaDetail>() {
            public void ok(Models.DramaDetail d) { detail = d; render(); }
            // On failure the loading view is replaced by an empty-state view showing the server's
            // message, and render never runs.
            public void fail(String msg) {
                content.removeAllViews();
                content.addView(Ui.empty(DramaDetailActivity.this, msg));
            }
        });
    }

    /**
     * Rebuilds the whole page from detail, first clearing the loading view. The line row is built
     * only when there are lines; with none, line keeps its initial 1 and episode requests still
     * send it.
     */
    private void render() {
        content.removeAllViews();
        content.addView(headCard());
        if (!detail.lines.isEmpty()) {
            // Selects the first line by its own no value, not by index 0.
            line = detail.lines.get(0).no;
            content.addView(section("播放线路"));
            HorizontalScrollView hsv = new HorizontalScrollView(this);
            hsv.setHorizontalScrollBarEnabled(false);
            lineRow = Ui.hbox(this);
            Ui.pad(lineRow, 16, 0, 16, 0);
            // The chip row may be wider than the screen, so it sits at wrap_content size inside a
            // horizontal scroller.
            hsv.addView(lineRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            content.addView(hsv);
            renderLines();
        }
        content.addView(section("选集"));
        List<Models.DramaEpisode> eps = detail.episodes;
        // Four buttons a row; spacers keep the last row's buttons the same width.
        for (int i = 0; i < eps.size();) {
            LinearLayout row = Ui.hbox(this);
            row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int c = 0; c < 4; c++) {
                if (i < eps.size()) { row.addView(episodeButton(eps.get(i))); i++; }
                else { View sp = new View(this); sp.setLayoutParams(Ui.lp(0, 1, 1, this)); Ui.margin(sp, 4, 0, 4, 0); row.addView(sp); }
            }
            Ui.margin(row, 12, 0, 12, 8);
            content.addView(row);
        }
    }

    /**
     * Builds the header: the cover on the left, an info column that takes the rest of the width
     * through weight 1, and the description under the row. Category, actors and update note are
     * added only when non-empty, so no blank lines appear.
     */
    private LinearLayout headCard() {
        LinearLayout card = Ui.card(this, 14);
        card.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Ui.margin(card, 16, 16, 16, 0);
        LinearLayout row = Ui.hbox(this);
        row.setGravity(Gravity.TOP);
        ImageView cover = Ui.thumbRect(this, 88, 118);
        Ui.loadImage(cover, detail.cover);
        row.addView(cover);

        LinearLayout info = Ui.vbox(this);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ip.leftMargin = Ui.dp(this, 12);
        info.setLayoutParams(ip);
        TextView title = Ui.tv(this, detail.title, 18, Const.TEXT_PRIMARY, true);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(title);
        if (!detail.category.isEmpty()) {
            TextView cat = Ui.badge(this, detail.category, Const.PRIMARY, Const.PRIMARY_LIGHT);
            Ui.margin(cat, 0, 8, 0, 0);
            info.addView(cat);
        }
        if (!detail.actors.isEmpty()) {
            TextView actorsText = Ui.tv(this, "主演：" + detail.actors, 12, Const.TEXT_TERTIARY);
            actorsText.setMaxLines(2); actorsText.setEllipsize(TextUtils.TruncateAt.END);
            Ui.margin(actorsText, 0, 6, 0, 0);
            info.addView(actorsText);
        }
        if (!detail.updateNote.isEmpty()) {
            TextView updateText = Ui.tv(this, detail.updateNote, 12, Const.PRIMARY);
            Ui.margin(updateText, 0, 6, 0, 0);
            info.addView(updateText);
        }
        row.addView(info);
        card.addView(row);

        // An empty description shows 暂无简介 instead of an empty line.
        TextView desc = Ui.tv(this, detail.desc.isEmpty() ? "暂无简介" : detail.desc, 13, Const.TEXT_SECONDARY);
        Ui.margin(desc, 0, 12, 0, 0);
        card.addView(desc);
        return card;
    }

    private TextView section(String text) {
        TextView t = Ui.sectionTitle(this, text);
        Ui.margin(t, 16, 6, 16, 0);
        return t;
    }

    /**
     * Redraws only the chips, marking the one whose no equals line. A tap stores that chip's
     * number and redraws this row; the episode grid is left as it is because each button reads
     * line at click time.
     */
    private void renderLines() {
        lineRow.removeAllViews();
        for (Models.DramaLine l : detail.lines) {
            TextView chip = Ui.chip(this, l.name.isEmpty() ? "线路" + l.no : l.name, l.no == line);
            Ui.margin(chip, 0, 0, 8, 0);
            chip.setOnClickListener(v -> { line = l.no; renderLines(); });
            lineRow.addView(chip);
        }
    }

    private TextView episodeButton(Models.DramaEpisode e) {
        // An untitled episode gets a label built from its number, so no 3 gives 第3集; the same
        // label is appended to the show title for the player.
        String label = e.title.isEmpty() ? "第" + e.no + "集" : e.title;
        TextView b = Ui.button(this, label, Color.WHITE, Const.TEXT_PRIMARY);
        b.setSingleLine(true); b.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives each of the four cells in a row an equal share, the same as
        // the spacers.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1);
        p.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
        b.setLayoutParams(p);
        // line is read at click time, so the currently selected line is used; a failed lookup only
        // shows a toast.
        b.setOnClickListener(v -> DramaApi.playUrl(id, e.no, line, new MallApi.Cb<Models.DramaPlayUrl>() {
            public void ok(Models.DramaPlayUrl r) { Ui.openVideo(DramaDetailActivity.this, r.url, detail.title + " " + label); }
            public void fail(String msg) { Ui.toast(DramaDetailActivity.this, msg); }
        }));
        return b;
    }
}
