package com.selmero.browser;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 影视 (film &amp; TV) tab: search bar, category chips and a three-column poster
 * grid with "load more" pagination.
 */
public class DramaActivity extends BaseActivity {

    private LinearLayout content;

    private LinearLayout gridHost;

    private LinearLayout chipRow;

    private EditText searchInput;

    private final List<Models.DramaItem> items = new ArrayList<>();

    private final List<String> categories = new ArrayList<>();

    /**
     * An empty string selects the "全部" chip and sends no category filter.
     */
    private String category = "";

    /**
     * Trimmed search text; empty means no keyword filter.
     */
    private String keyword = "";

    /**
     * Page numbers start at 1; a reset sets this back to 1.
     */
    private int page = 1;

    /**
     * True while a request is in flight; load() and the load-more control both check it so only
     * one next page is asked for at a time. A reset still goes out, and seq drops the older answer.
     */
    private boolean loading = false;
    private int seq = 0;

    /**
     * Set only from a successful response; a failed request leaves it unchanged.
     */
    private boolean hasMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = Ui.page(this, "影视");
        buildTop();
        load(true);
    }

    // ---- top section (search + category chips) --------------------------------

    private void buildTop() {
        LinearLayout searchRow = Ui.hbox(this);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 40));
        rp.setMargins(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 6));
        searchRow.setLayoutParams(rp);

        searchInput = new EditText(this);
        searchInput.setHint("搜索影视名称");
        searchInput.setHintTextColor(Const.TEXT_PLACEHOLDER);
        searchInput.setTextColor(Const.TEXT_PRIMARY);
        searchInput.setTextSize(14);
        searchInput.setSingleLine(true);
        searchInput.setBackground(Ui.round(Const.INPUT_BG, 10, this));
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        Ui.pad(searchInput, 12, 0, 12, 0);
        searchInput.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // Any editor action, not only the search key, starts a search. Returning true consumes the
        // event.
        searchInput.setOnEditorActionListener((v, action, event) -> {
            doSearch();
            return true;
        });
        searchRow.addView(searchInput);

        TextView searchBtn = Ui.tv(this, "搜索", 14, Color.WHITE, true);
        searchBtn.setGravity(Gravity.CENTER);
        searchBtn.setBackground(Ui.gradient(Const.PRIMARY_START, Const.PRIMARY_END, 8, this));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(Ui.dp(this, 62), ViewGroup.LayoutParams.MATCH_PARENT);
        bp.leftMargin = Ui.dp(this, 8);
        searchBtn.setLayoutParams(bp);
        searchBtn.setOnClickListener(v -> doSearch());
        Ui.clickable(searchBtn);
        searchRow.addView(searchBtn);

        content.addView(searchRow);

        // Category chips row (scrolls horizontally).
        HorizontalScrollView hsv = new HorizontalScrollView(this);
        hsv.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        hsv.setLayoutParams(hp);

        chipRow = Ui.hbox(this);
        hsv.addView(chipRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(hsv);

        gridHost = Ui.vbox(this);
        content.addView(gridHost, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // ---- actions --------------------------------------------------------------

    /** Apply the search keyword and reload from page 1. */
    private void doSearch() {
        // Trimming means input of only spaces searches with no keyword.
        keyword = searchInput.getText().toString().trim();
        load(true);
    }

    /** Rebuild the category chips; "全部" is selected when no category is picked. */
    private void renderChips() {
        chipRow.removeAllViews();
        // The empty value stands for all categories. Empty names from the server are skipped, so
        // they cannot produce a second "all" chip.
        addChip("全部", "");
        for (String c : categories) {
            if (c != null && !c.isEmpty()) {
                addChip(c, c);
            }
        }
    }

    private void addChip(String label, String value) {
        boolean active = category.equals(value);
        TextView chip = Ui.chip(this, label, active);
        Ui.margin(chip, 0, 0, 8, 0);
        chip.setOnClickListener(v -> {
            // Tapping the chip that is already selected does not trigger a reload.
            if (value.equals(category)) {
                return;
            }
            category = value;
            renderChips();
            load(true);
        });
        chipRow.addView(chip);
    }

    // ---- data loading ---------------------------------------------------------

    /** Load a page, optionally starting over from page 1. */
    private void load(boolean reset) {
        // A call made while a request is running returns without doing anything, unless reset is
        // set: that request goes out and the running one's answer is dropped (seq moves on).
        if (loading && !reset) {
            return;
        }
        loading = true;
        final int mySeq = ++seq;
        if (reset) {
            page = 1;
            items.clear();
            // With items just cleared, render(true) shows the loading view instead of the empty
            // message.
            render(true);
        }
        DramaApi.list(category, keyword, page, 20, "", "", new MallApi.Cb<Models.DramaListResult>() {
            @Override
            public void ok(Models.DramaListResult result) {
                if (mySeq != seq) return;
                loading = false;
                // Chips are replaced only when the server sends categories, so an empty list keeps
                // the current chips.
                if (!result.categories.isEmpty()) {
                    categories.clear();
                    categories.addAll(result.categories);
                    renderChips();
                }
                items.addAll(result.list);
                // Stops when a page comes back empty or enough items are loaded. For example, with
                // total 45 and size 20, page 3 brings items to 45 and hasMore becomes false. A
                // total of 0 or less counts as unknown, so paging continues until an empty page.
                hasMore = !result.list.isEmpty() && (result.total <= 0 || items.size() < result.total);
                render(false);
            }

            @Override
            public void fail(String msg) {
                if (mySeq != seq) return;
                loading = false;
                // A failed next page steps the page back, so the next tap asks for it again.
                if (!reset) page--;
                // Re-renders so the control no longer shows "加载中…".
                render(false);
                Ui.toast(DramaActivity.this, msg);
            }
        });
    }

    // ---- grid rendering -------------------------------------------------------

    /** Render the three-column grid plus the load-more control. */
    private void render(boolean showLoading) {
        gridHost.removeAllViews();
        if (items.isEmpty()) {
            gridHost.addView(showLoading ? Ui.loading(this) : Ui.empty(this, "没有找到影视内容"));
            return;
        }
        // i advances inside the inner loop, once for each cell placed.
        for (int i = 0; i < items.size(); ) {
            LinearLayout row = Ui.hbox(this);
            row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int j = 0; j < 3; j++) {
                if (i < items.size()) {
                    row.addView(cell(items.get(i)));
                    i++;
                } else {
                    // Equal-width spacer keeps the final row's cells aligned.
                    View sp = new View(this);
                    // Weight 1 with zero width matches the cells' own params, so a short final row
                    // keeps column widths equal.
                    sp.setLayoutParams(Ui.lp(0, 1, 1, this));
                    row.addView(sp);
                }
            }
            Ui.margin(row, 8, 10, 8, 0);
            gridHost.addView(row);
        }

        // Load-more control at the bottom of the grid.
        String moreText = loading ? "加载中…" : (hasMore ? "加载更多" : "没有更多了");
        TextView more = Ui.tv(this, moreText, 14, Const.PRIMARY, true);
        more.setGravity(Gravity.CENTER);
        more.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
        more.setOnClickListener(v -> {
            if (loading) {
                return;
            }
            if (!hasMore) {
                Ui.toast(this, "没有更多了");
                return;
            }
            // Incremented before load(false), which requests this page number.
            page++;
            load(false);
        });
        gridHost.addView(more);
    }

    /** One poster cell: cover image plus a two-line title. */
    private LinearLayout cell(Models.DramaItem d) {
        LinearLayout c = Ui.vbox(this);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        p.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
        c.setLayoutParams(p);

        ImageView cover = new ImageView(this);
        cover.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 150)));
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(Ui.round(Const.INPUT_BG, 12, this));
        // Clips the image to the rounded background, so the poster corners match it.
        cover.setClipToOutline(true);
        Ui.loadImage(cover, d.cover);
        c.addView(cover);

        TextView title = Ui.tv(this, d.title, 14, Const.TEXT_PRIMARY);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        Ui.pad(title, 0, 6, 0, 0);
        c.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        c.setOnClickListener(v -> {
            Intent i = new Intent(this, DramaDetailActivity.class);
            i.putExtra("id", d.id);
            i.putExtra("title", d.title);
            startActivity(i);
        });
        Ui.clickable(c);
        return c;
    }
}
