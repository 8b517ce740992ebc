/*
 * Builds the novel tab's screen and fills it from NovelApi.list. A header always shows; if the
 * cached config has novels turned off, a closed notice and the tab bar replace the rest, and
 * nothing loads. Otherwise a search bar, a category chip row and a scrolling body sit above the
 * tab bar. load() stores the selected category and submitted keyword in fields, sends a request,
 * and on success refills items and categories, then renderChips() and render() rebuild their
 * views. Every card opens NovelDetailActivity for its book.
 */
package com.selmero.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 阅读栏目（阅读 tab）— 书城风小说列表，点进看详情页 */
public class NovelActivity extends BaseActivity {

    /**
     * Opened by the empty state's button; the query is fixed and does not include the current
     * keyword.
     */
    private static final String OUTER_SEARCH_URL = "https://www.bing.com/search?q=小说";

    private LinearLayout root;
    /**
     * Holds the chip views; renderChips() empties and refills it on every call.
     */
    private LinearLayout chipRow;
    /**
     * Starts hidden and is shown only while categories is non-empty.
     */
    private HorizontalScrollView chipScroll;
    private EditText searchInput;
    /**
     * The container that render() empties and refills; it stays null when the closed notice is
     * shown, which is why render() checks it.
     */
    private LinearLayout bodyHost;

    /**
     * The current result page; a successful load replaces it entirely and a failed load empties
     * it.
     */
    private final List<Models.NovelItem> items = new ArrayList<>();
    /**
     * Chip values, not including the leading "全部" chip, whose value is the empty string.
     */
    private final List<String> categories = new ArrayList<>();
    /**
     * Selected category filter; empty means no filter and matches the value of the "全部" chip.
     */
    private String category = "";
    /**
     * Trimmed text from the last submitted search, not the live contents of the input; chip taps
     * reuse it.
     */
    private String keyword = "";
    private boolean loading = false;
    /**
     * Incremented by each load(); a callback whose captured number no longer matches is ignored.
     */
    private int seq = 0;
    /**
     * Failure message from the last load; empty means no error.
     */
    private String error = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = Ui.vbox(this);
        root.setBackgroundColor(Const.BG);
        root.addView(buildHeader());

        // The early return leaves searchInput, chipScroll, chipRow and bodyHost null and never
        // calls load(), so doSearch() and render() must keep their null checks.
        if (!ConfigService.loadCached(this).novelEnabled) {
            // Height 0 with weight 1 takes all leftover height, which pushes the tab bar to the
            // bottom.
            root.addView(closedState(), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            root.addView(Ui.tabBar(this, "novel"));
            setContentView(root);
            return;
        }

        root.addView(buildSearchBar());

        chipScroll = new HorizontalScrollView(this);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chipScroll.setVisibility(View.GONE);
        chipScroll.setBackgroundColor(Const.BG);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.setMargins(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 12));
        chipScroll.setLayoutParams(hp);
        chipRow = Ui.hbox(this);
        // Wrap-content width lets the row grow wider than the screen so the scroll view can pan it
        // sideways.
        chipScroll.addView(chipRow, new HorizontalScrollView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(chipScroll);

        ScrollView sv = new ScrollView(this);
        // Fill-viewport stretches bodyHost to at least the visible height, so the loading, error
        // and empty views have the whole area to sit in.
        sv.setFillViewport(true);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        // Like the closed notice, weight 1 gives the scroll view the height between the chips and
        // the tab bar.
        root.addView(sv, sp);
        bodyHost = Ui.vbox(this);
        bodyHost.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 16));
        sv.addView(bodyHost, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(Ui.tabBar(this, "novel"));
        setContentView(root);
        // The first load has an empty category and keyword, so it is unfiltered and can seed the
        // chips.
        load();
    }

    /**
     * Builds the white title block, which both the open and closed layouts place at the top.
     */
    private LinearLayout buildHeader() {
        LinearLayout bar = Ui.vbox(this);
        bar.setBackgroundColor(Color.WHITE);
        bar.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Ui.pad(bar, 16, 14, 16, 8);

        LinearLayout top = Ui.hbox(this);
        top.addView(Ui.tv(this, "小说", 22, Const.TEXT_PRIMARY, true));
        TextView tag = Ui.tv(this, "书城", 11, Const.PRIMARY, true);
        tag.setBackground(Ui.round(Const.PRIMARY_LIGHT, 6, this));
        tag.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2));
        Ui.margin(tag, 8, 2, 0, 0);
        top.addView(tag);
        bar.addView(top);

        TextView sub = Ui.tv(this, "挑一本，今晚慢慢读", 11, Const.TEXT_TERTIARY);
        Ui.margin(sub, 0, 3, 0, 0);
        bar.addView(sub);
        return bar;
    }

    /**
     * Builds a rounded input with a leading icon and a round gradient button; both the keyboard
     * action and the button call doSearch().
     */
    private LinearLayout buildSearchBar() {
        LinearLayout wrap = Ui.hbox(this);
        wrap.setBackgroundColor(Color.WHITE);
        wrap.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Ui.pad(wrap, 16, 2, 16, 18);

        LinearLayout box = Ui.hbox(this);
        box.setBackground(Ui.round(Const.INPUT_BG, 999, this));
        // Width 0 with weight 1 lets the input box take the width left over after the fixed 44dp
        // button and its margin.
        box.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
        Ui.pad(box, 14, 0, 14, 0);
        box.addView(Ui.icon(this, "search", 18, Const.TEXT_TERTIARY));
        searchInput = new EditText(this);
        searchInput.setHint("搜书名 / 作者");
        searchInput.setHintTextColor(Const.TEXT_PLACEHOLDER);
        searchInput.setTextColor(Const.TEXT_PRIMARY);
        searchInput.setTextSize(14);
        searchInput.setSingleLine(true);
        searchInput.setBackgroundColor(Color.TRANSPARENT);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        ip.leftMargin = Ui.dp(this, 8);
        searchInput.setLayoutParams(ip);
        // Any editor action, not only search, runs doSearch(); returning true consumes the event.
        searchInput.setOnEditorActionListener((v, action, event) -> { doSearch(); return true; });
        box.addView(searchInput);
        wrap.addView(box);

        LinearLayout btn = new LinearLayout(this);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(Ui.gradient(Const.PRIMARY_START, Const.PRIMARY_END, 999, this));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                Ui.dp(this, 44), Ui.dp(this, 44));
        bp.leftMargin = Ui.dp(this, 10);
        btn.setLayoutParams(bp);
        btn.addView(Ui.icon(this, "search", 20, Color.WHITE));
        btn.setOnClickListener(v -> doSearch());
        Ui.clickable(btn);
        wrap.addView(btn);
        return wrap;
    }

    /**
     * Placeholder shown instead of the list when the novel tab is turned off.
     */
    private LinearLayout closedState() {
        LinearLayout box = Ui.vbox(this);
        box.setGravity(Gravity.CENTER);
        box.addView(Ui.icon(this, "news", 40, Const.TEXT_TERTIARY));
        TextView t = Ui.tv(this, "阅读栏目暂未开放", 14, Const.TEXT_SECONDARY);
        Ui.margin(t, 0, 12, 0, 0);
        box.addView(t);
        TextView s = Ui.tv(this, "可继续浏览影视、短剧等其它内容", 12, Const.TEXT_TERTIARY);
        Ui.margin(s, 0, 4, 0, 0);
        box.addView(s);
        return box;
    }

    /**
     * Only submitting a search updates keyword; the selected category is kept, so a search is
     * filtered by both.
     */
    private void doSearch() {
        if (searchInput == null) return;
        // Trimming makes whitespace-only input empty, which counts as unfiltered, e.g. "  斗罗 "
        // becomes "斗罗" and "   " becomes "".
        keyword = searchInput.getText().toString().trim();
        hideKeyboard();
        load();
    }

    /**
     * Closes the soft keyboard using the input's window token; it does nothing when either is
     * missing.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null || searchInput == null) return;
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    /**
     * Rebuilds every chip so the highlight follows category; a leading "全部" chip with value ""
     * clears the filter.
     */
    private void renderChips() {
        chipRow.removeAllViews();
        if (categories.isEmpty()) { chipScroll.setVisibility(View.GONE); return; }
        chipScroll.setVisibility(View.VISIBLE);
        addChip("全部", "");
        for (String c : categories) {
            // Empty names are skipped so no second chip with the "all" value appears.
            if (TextUtils.isEmpty(c)) continue;
            addChip(c, c);
        }
    }

    /**
     * The chip is highlighted when its value equals category, e.g. "" highlights "全部".
     */
    private void addChip(String label, final String value) {
        TextView chip = chipView(label, category.equals(value));
        Ui.margin(chip, 0, 0, 8, 0);
        chip.setOnClickListener(v -> {
            // Tapping the chip that is already selected does nothing, so it does not reload.
            if (value.equals(category)) return;
            // renderChips() runs before load() so the highlight moves at once, before the results
            // arrive.
            category = value; renderChips(); load();
        });
        chipRow.addView(chip);
    }

    private void load() {
        // A load while a request is pending, such as a chip tap or a search, sends its own request;
        // the pending one's answer is then dropped (seq moves on).
        final int mySeq = ++seq;
        // Rendering here shows the spinner and clears any old error; old items stay in the list
        // but are hidden while loading is true.
        loading = true; error = ""; render();
        // Always asks for page 1 with up to 60 books; there is no paging beyond that.
        NovelApi.list(category, keyword, 1, 60, new MallApi.Cb<Models.NovelListResult>() {
            @Override public void ok(Models.NovelListResult result) {
                if (mySeq != seq) return;
                loading = false;
                // Items must be updated before collectCategories(), which reads them.
                items.clear(); items.addAll(result.list);
                // Server-sent categories take priority. Otherwise chips are rebuilt from the
                // categories present in an unfiltered page of results; a filtered page keeps them.
                if (!result.categories.isEmpty()) {
                    // A server list replaces the chips in full, in the server's order.
                    categories.clear(); categories.addAll(result.categories);
                } else if (keyword.isEmpty() && category.isEmpty()) {
                    collectCategories();
                }
                renderChips(); render();
            }
            @Override public void fail(String msg) {
                if (mySeq != seq) return;
                // Categories are kept on failure, so the chips and the current filter stay in
                // place for a retry.
                loading = false; error = msg; items.clear(); render();
            }
        });
    }

    /**
     * Keeps category names in order of first appearance, without duplicates or empty names, up to
     * 8; e.g. items in 玄幻, 都市, 玄幻, "", 历史 give [玄幻, 都市, 历史].
     */
    private void collectCategories() {
        categories.clear();
        for (Models.NovelItem n : items) {
            if (!TextUtils.isEmpty(n.category) && !categories.contains(n.category) && categories.size() < 8) {
                categories.add(n.category);
            }
        }
    }

    /**
     * Chooses one state, in priority order: loading, then error, then empty, then the list.
     */
    private void render() {
        if (bodyHost == null) return;
        bodyHost.removeAllViews();
        if (loading) { bodyHost.addView(Ui.loading(this)); return; }
        if (!TextUtils.isEmpty(error)) { bodyHost.addView(errorState()); return; }
        if (items.isEmpty()) { bodyHost.addView(emptyState()); return; }

        // Unfiltered lists show the first book as a featured card and the rest in the grid; e.g.
        // 10 unfiltered books give 1 card plus 9 cells, while 10 filtered books give 10 cells.
        boolean filtered = !keyword.isEmpty() || !category.isEmpty();
        int start = 0;
        if (!filtered) {
            // items is known to be non-empty here because of the check above.
            bodyHost.addView(featuredCard(items.get(0)));
            start = 1;
        }
        // The header is added even when the grid gets no cells, e.g. an unfiltered list of one
        // book.
        bodyHost.addView(sectionHeader());
        renderGrid(start);
    }

    /** 分类胶囊：渐变底选中 / 白底描边未选 */
    private TextView chipView(String label, boolean active) {
        // Active chips get white text on the gradient, inactive ones grey text on a white outlined
        // background.
        TextView t = Ui.tv(this, label, 14, active ? Color.WHITE : Const.TEXT_SECONDARY, active);
        t.setGravity(Gravity.CENTER);
        t.setBackground(active ? Ui.gradient(Const.PRIMARY_START, Const.PRIMARY_END, 999, this)
                : Ui.stroke(Color.WHITE, Const.DIVIDER, 999, this));
        t.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 34)));
        Ui.pad(t, 16, 0, 16, 0);
        Ui.clickable(t);
        return t;
    }

    /** 封面故事：封面铺满卡片，底部渐变压暗 + 角标/标题/信息/CTA */
    private LinearLayout featuredCard(final Models.NovelItem n) {
        LinearLayout wrap = Ui.vbox(this);
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wp.setMargins(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), 0);
        wrap.setLayoutParams(wp);

        FrameLayout card = new FrameLayout(this);
        card.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 196)));
        card.setBackground(Ui.round(Const.INPUT_BG, 18, this));
        // Clipping to the background's outline makes the cover's corners follow the rounded card
        // shape.
        card.setClipToOutline(true);

        ImageView cover = new ImageView(this);
        cover.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Ui.loadImage(cover, n.cover);
        card.addView(cover);

        View shade = new View(this);
        // Goes from a dark colour at the bottom to fully transparent at the top, so the white text
        // laid over the bottom stays readable.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xF20B1220, 0x000B1220}));
        // Children of a FrameLayout draw in the order they are added, so the shade covers the
        // cover image and the info block drawn after it sits on top.
        card.addView(shade, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout info = Ui.vbox(this);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        info.setLayoutParams(ip);
        Ui.pad(info, 16, 0, 16, 14);

        TextView badge = Ui.tv(this, "本周精选", 11, Color.WHITE, true);
        badge.setBackground(Ui.round(Const.PRIMARY, 6, this));
        badge.setPadding(Ui.dp(this, 7), Ui.dp(this, 2), Ui.dp(this, 7), Ui.dp(this, 2));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.bottomMargin = Ui.dp(this, 7);
        badge.setLayoutParams(bp);
        info.addView(badge);

        TextView title = Ui.tv(this, n.title, 18, Color.WHITE, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setShadowLayer(Ui.dp(this, 5), 0, Ui.dp(this, 1), 0x99000000);
        info.addView(title);

        // hero is true here, so a book with no meta fields still gets the fallback line.
        TextView meta = Ui.tv(this, metaOf(n, true), 11, 0xCCFFFFFF);
        Ui.margin(meta, 0, 4, 0, 10);
        info.addView(meta);

        // The call-to-action has no listener of its own; taps on it reach the card's click
        // handler.
        TextView cta = Ui.tv(this, "开始阅读", 12, Const.PRIMARY_DARK, true);
        cta.setGravity(Gravity.CENTER);
        cta.setBackground(Ui.round(Color.WHITE, 999, this));
        cta.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 30)));
        Ui.pad(cta, 14, 0, 14, 0);
        info.addView(cta);
        card.addView(info);

        card.setOnClickListener(v -> openDetail(n));
        Ui.clickable(card);
        wrap.addView(card);
        return wrap;
    }

    private LinearLayout sectionHeader() {
        LinearLayout row = Ui.hbox(this);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.setMargins(Ui.dp(this, 16), Ui.dp(this, 24), Ui.dp(this, 16), 0);
        row.setLayoutParams(rp);
        row.addView(Ui.tv(this, "全部小说", 16, Const.TEXT_PRIMARY, true));
        return row;
    }

    /** 书单标签：共x章 · 作者；无章节数时回退最新章节/分类 */
    private String metaOf(Models.NovelItem n, boolean hero) {
        String meta = "";
        // A total of zero or below falls through to the latest chapter, then the category.
        if (n.total > 0) meta = "共 " + n.total + " 章";
        else if (!TextUtils.isEmpty(n.latestChapter)) meta = n.latestChapter;
        else if (!TextUtils.isEmpty(n.category)) meta = n.category;
        if (!TextUtils.isEmpty(n.author)) meta = meta.isEmpty() ? n.author : meta + " · " + n.author;
        if (meta.isEmpty()) meta = hero ? "精选好书 · 每日更新" : "";
        return meta;
    }

    /**
     * Passes the book's id and title as extras named "id" and "title".
     */
    private void openDetail(Models.NovelItem n) {
        Intent i = new Intent(this, NovelDetailActivity.class);
        i.putExtra("id", n.id);
        i.putExtra("title", n.title);
        startActivity(i);
    }

    /** 错误态 */
    private LinearLayout errorState() {
        LinearLayout box = Ui.vbox(this);
        box.setGravity(Gravity.CENTER);
        box.setPadding(Ui.dp(this, 32), Ui.dp(this, 80),
                Ui.dp(this, 32), Ui.dp(this, 32));
        box.addView(Ui.icon(this, "offline", 48, Const.TEXT_PLACEHOLDER));
        TextView t = Ui.tv(this, error, 14, Const.TEXT_SECONDARY);
        t.setGravity(Gravity.CENTER);
        Ui.margin(t, 0, 12, 0, 0);
        box.addView(t);
        TextView retry = Ui.outlineButton(this, "重新加载", Const.PRIMARY);
        Ui.margin(retry, 0, 16, 0, 0);
        retry.setOnClickListener(v -> load());
        box.addView(retry);
        return box;
    }

    /**
     * Shown when a load succeeds with no books; its button opens the fixed web search in a
     * browser.
     */
    private LinearLayout emptyState() {
        LinearLayout box = Ui.vbox(this);
        box.setGravity(Gravity.CENTER);
        box.setPadding(Ui.dp(this, 32), Ui.dp(this, 64), Ui.dp(this, 32), Ui.dp(this, 32));
        box.addView(Ui.icon(this, "news", 56, Const.TEXT_PLACEHOLDER));
        TextView t = Ui.tv(this, "没有找到小说", 16, Const.TEXT_PRIMARY, true);
        Ui.margin(t, 0, 12, 0, 0);
        box.addView(t);
        TextView s = Ui.tv(this, "换个分类或书名试试，也可以去网页里搜小说看", 12, Const.TEXT_TERTIARY);
        s.setGravity(Gravity.CENTER);
        Ui.margin(s, 0, 4, 0, 16);
        box.addView(s);
        TextView go = Ui.primaryButton(this, "去搜小说看看");
        go.setLayoutParams(new LinearLayout.LayoutParams(
                Ui.dp(this, 150), Ui.dp(this, 40)));
        go.setOnClickListener(v -> Ui.openBrowser(this, OUTER_SEARCH_URL));
        box.addView(go);
        return box;
    }

    /** 其余书：3 列书架网格，前 3 本带名次角标，末行补占位 */
    private void renderGrid(int start) {
        int side = Ui.dp(this, 16);
        int gap = Ui.dp(this, 10);
        // Cell widths come from layout weights, so this width is used only to derive the cover
        // height; e.g. a 1080px screen at 3px per dp gives side 48, gap 30, cellW (1080-96-60)/3 =
        // 308 and coverH 308*4/3 = 410.
        int cellW = (Ui.screenWidth(this) - side * 2 - gap * 2) / 3;
        int coverH = cellW * 4 / 3;
        LinearLayout row = null;
        // Can be zero, e.g. an unfiltered list with one book, in which case nothing is added.
        int count = items.size() - start;
        for (int g = 0; g < count; g++) {
            final int index = start + g;
            // Every third cell starts a new row; the first row has a 12dp top margin, later rows
            // 16dp.
            if (g % 3 == 0) {
                row = Ui.hbox(this);
                row.setGravity(Gravity.TOP);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rp.setMargins(side, g == 0 ? Ui.dp(this, 12) : Ui.dp(this, 16), side, 0);
                row.setLayoutParams(rp);
                bodyHost.addView(row);
            }
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Gaps go only between cells in a row, not before the first.
            if (g % 3 != 0) cp.leftMargin = gap;
            // The first three grid cells get ranks 1 to 3 and the rest get 0 (no badge); in
            // unfiltered mode those are items 1 to 3, since item 0 is the featured card.
            row.addView(bookCell(items.get(index), coverH, g < 3 ? g + 1 : 0), cp);
        }
        // Pads a short last row with weighted spacers so its cells keep the same width as full
        // rows; e.g. 7 cells leave rest 1 and add two spacers.
        int rest = count % 3;
        if (rest != 0) {
            for (int k = rest; k < 3; k++) {
                View spacer = new View(this);
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0,
                        1, 1);
                if (k != 0) sp.leftMargin = gap;
                row.addView(spacer, sp);
            }
        }
    }

    /** 网格单元：封面圆角卡（可叠名次角标）+ 书名 + 标签 */
    private LinearLayout bookCell(final Models.NovelItem n, int coverH, int rank) {
        LinearLayout cell = Ui.vbox(this);

        FrameLayout coverWrap = new FrameLayout(this);
        coverWrap.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, coverH));
        coverWrap.setBackground(Ui.round(Const.INPUT_BG, 12, this));
        // Clipping keeps the cover image inside the rounded corners of the background.
        coverWrap.setClipToOutline(true);

        ImageView cover = new ImageView(this);
        cover.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Ui.loadImage(cover, n.cover);
        coverWrap.addView(cover);

        // Rank 0 means no badge; 1 to 3 draw a small gradient square in the top-left corner.
        if (rank > 0) {
            TextView badge = Ui.tv(this, String.valueOf(rank), 11, Color.WHITE, true);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(Ui.gradient(Const.PRIMARY_START, Const.PRIMARY_END, 6, this));
            FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(
                    Ui.dp(this, 20), Ui.dp(this, 20), Gravity.TOP | Gravity.LEFT);
            rp.setMargins(Ui.dp(this, 6), Ui.dp(this, 6), 0, 0);
            badge.setLayoutParams(rp);
            coverWrap.addView(badge);
        }
        cell.addView(coverWrap);

        TextView title = Ui.tv(this, n.title, 14, Const.TEXT_PRIMARY, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        Ui.margin(title, 0, 8, 0, 0);
        cell.addView(title);

        String meta = metaOf(n, false);
        // In grid cells metaOf() returns "" when a book has no chapter count, latest chapter,
        // category or author, and then the line is left out.
        if (!meta.isEmpty()) {
            TextView metaView = Ui.tv(this, meta, 11, Const.TEXT_TERTIARY);
            metaView.setSingleLine(true);
            metaView.setEllipsize(TextUtils.TruncateAt.END);
            Ui.margin(metaView, 0, 3, 0, 0);
            cell.addView(metaView);
        }

        // The whole cell, cover and text together, opens the detail page.
        cell.setOnClickListener(v -> openDetail(n));
        Ui.clickable(cell);
        return cell;
    }
}
