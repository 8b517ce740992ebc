/*
 * Builds a shop page with a search header, a horizontal chip row and a scrolling product list, and
 * fills the list through MallApi in one of three modes. The fields mode, page and keyword pick the
 * request, and products holds every item loaded so far. load(true) starts over from page 1, while
 * load(false) adds the next page. seq lets each callback tell whether a newer request has replaced
 * it. Each answer goes to render(), which rebuilds the list; chip taps and searches change mode
 * and keyword and then reload.
 */
package com.selmero.browser;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 购物页：搜索框 + 精选/热销/每日推荐/领券中心 + 商品卡片 + 加载更多。 */
public class ShoppingActivity extends BaseActivity {

    /**
     * Picks the MallApi call made by load(): 1 asks for hot goods, 2 for the daily list, and any
     * other value runs the keyword product search.
     */
    private int mode = 0; // 0=精选 1=热销 2=每日推荐
    /**
     * Starts at 1 and is set back to 1 on a reset. "Load more" increments it before calling
     * load(false), and a failed append decrements it again.
     */
    private int page = 1;
    /**
     * Read only by the mode-0 product search. A chip tap sets it to "", so that search then runs
     * with an empty keyword.
     */
    private String keyword = "";
    /**
     * Set while a request is in flight; load() returns at once while it is true, except for a
     * reset, whose request makes the earlier one's answer stale (seq no longer matches).
     */
    private boolean loading = false;
    /**
     * Each load() increments this, and its callbacks keep the value they started with. Example:
     * load A gets 3, then a chip tap starts load B with 4; when A's answer arrives, 3 != 4, so it
     * is dropped.
     */
    private int seq = 0;
    /**
     * Grows page by page and is cleared only by a reset load.
     */
    private final List<Models.MallProduct> products = new ArrayList<>();

    /**
     * Both containers are emptied and refilled in full by renderChips() and render().
     */
    private LinearLayout chipHost, listHost;
    private EditText searchInput;
    /**
     * A new view is created on every render().
     */
    private TextView loadMore;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.statusBar(this, Const.PRIMARY, false);
        buildUi();
        load(true);
    }

    private void buildUi() {
        LinearLayout root = Ui.vbox(this);
        root.setBackgroundColor(Const.BG);

        LinearLayout top = Ui.vbox(this);
        Ui.bgGradient(top, Const.PRIMARY_START, Const.PRIMARY_END, 0);
        Ui.pad(top, 12, 6, 12, 12);

        LinearLayout bar = Ui.hbox(this);
        ImageView back = Ui.iconBtn(this, "back", 22, Color.WHITE);
        back.setOnClickListener(v -> finish());
        bar.addView(back);
        TextView title = Ui.tv(this, "星禾商城", 18, Color.WHITE, true);
        Ui.margin(title, 4, 0, 0, 0);
        bar.addView(title);
        top.addView(bar);

        LinearLayout searchBox = Ui.hbox(this);
        searchBox.setBackground(Ui.round(Color.WHITE, 999, this));
        searchBox.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 40)));
        Ui.pad(searchBox, 12, 0, 4, 0);
        Ui.margin(searchBox, 0, 8, 0, 0);
        searchInput = new EditText(this);
        searchInput.setHint("搜商品，如 蓝牙耳机");
        searchInput.setHintTextColor(Const.TEXT_PLACEHOLDER);
        searchInput.setTextColor(Const.TEXT_PRIMARY);
        searchInput.setTextSize(14);
        searchInput.setSingleLine(true);
        searchInput.setBackground(null);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setPadding(0, 0, 0, 0);
        searchInput.setLayoutParams(new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        searchInput.setOnEditorActionListener((v, a, e) -> { doSearch(); return true; });
        searchBox.addView(searchInput);
        TextView searchBtn = Ui.tv(this, "搜索", 14, Const.PRIMARY, true);
        searchBtn.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        searchBtn.setOnClickListener(v -> doSearch());
        searchBox.addView(searchBtn);
        top.addView(searchBox);
        root.addView(top);

        chipHost = Ui.hbox(this);
        chipHost.setBackgroundColor(Color.WHITE);
        chipHost.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        HorizontalScrollView chipScroll = new HorizontalScrollView(this);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chipScroll.setFillViewport(true);
        chipScroll.addView(chipHost, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(chipScroll);

        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        root.addView(sv, sp);
        listHost = Ui.vbox(this);
        sv.addView(listHost);

        setContentView(root);
        // The chips are built after the hosts and searchInput exist, because their click handlers
        // use searchInput and load().
        renderChips();
    }

    private void renderChips() {
        // Clearing first lets this method run again to move the highlight without adding duplicate
        // chips.
        chipHost.removeAllViews();
        String[] names = {"精选", "热销", "每日推荐"};
        for (int i = 0; i < names.length; i++) {
            final int idx = i;
            TextView c = Ui.chip(this, names[i], mode == i);
            Ui.margin(c, 0, 0, 8, 0);
            // The highlight is redrawn before the reload. Clearing the input keeps the box in step
            // with the now empty keyword.
            c.setOnClickListener(v -> { mode = idx; keyword = ""; searchInput.setText(""); renderChips(); load(true); });
            chipHost.addView(c);
        }
        // The coupon and notice chips are never highlighted; they only open another screen and
        // leave mode and keyword unchanged.
        TextView coupon = Ui.chip(this, "领券中心", false);
        coupon.setOnClickListener(v -> startActivity(new Intent(this, CouponActivity.class)));
        chipHost.addView(coupon);
        TextView notice = Ui.chip(this, "消息通知", false);
        Ui.margin(notice, 8, 0, 0, 0);
        notice.setOnClickListener(v -> startActivity(new Intent(this, NoticeActivity.class)));
        chipHost.addView(notice);
    }

    private void doSearch() {
        // Empty text still reloads, and the search then uses an empty keyword.
        keyword = searchInput.getText().toString().trim();
        // Only the mode-0 call takes a keyword, so every search switches to that mode.
        mode = 0;
        renderChips();
        load(true);
    }

    private void load(boolean reset) {
        if (loading && !reset) return;
        // The old items are dropped before the request, so a reset never mixes the old list with
        // the new one.
        if (reset) { page = 1; products.clear(); }
        loading = true;
        // The increment happens before any request, so callbacks from every earlier load already
        // see a different seq.
        final int mySeq = ++seq;
        if (reset) { listHost.removeAllViews(); listHost.addView(Ui.loading(this)); }
        // Used by hotGoods and daily, which both return a plain list. The product search returns a
        // wrapper and so has its own callback below that reads result.list.
        MallApi.Cb<List<Models.MallProduct>> cb = new MallApi.Cb<List<Models.MallProduct>>() {
            public void ok(List<Models.MallProduct> list) { if (mySeq != seq) return; loading = false; products.addAll(list); render(); }
            // After a failed page-2+ load the existing items stay, the page steps back so the next
            // tap asks for it again, and no toast is shown; a toast appears only when nothing is
            // listed.
            public void fail(String msg) { if (mySeq != seq) return; loading = false; if (!reset) page--; render(); if (products.isEmpty()) Ui.toast(ShoppingActivity.this, msg); }
        };
        // Pages hold 20 items. daily() takes no page, so in mode 2 the page counter has no effect
        // on the request.
        if (mode == 1) MallApi.hotGoods(page, 20, cb);
        else if (mode == 2) MallApi.daily(20, cb);
        else MallApi.products(keyword, page, 20, "taobao", null, new MallApi.Cb<Models.MallProductList>() {
            public void ok(Models.MallProductList result) { if (mySeq != seq) return; loading = false; products.addAll(result.list); render(); }
            public void fail(String msg) { if (mySeq != seq) return; loading = false; if (!reset) page--; render(); if (products.isEmpty()) Ui.toast(ShoppingActivity.this, msg); }
        });
    }

    private void render() {
        // Every card is rebuilt from products on each call, so one appended page redraws the whole
        // list.
        listHost.removeAllViews();
        if (products.isEmpty()) {
            listHost.addView(Ui.empty(this, loading ? "正在加载…" : "没有找到商品"));
            return;
        }
        // The "load more" row is added only when there are items, so an empty result shows only
        // the empty-state view.
        for (Models.MallProduct p : products) listHost.addView(productRow(p));
        loadMore = Ui.tv(this, loading ? "加载中…" : "加载更多", 14, Const.PRIMARY, true);
        loadMore.setGravity(Gravity.CENTER);
        loadMore.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
        // Daily has no paging, so tapping here only shows a notice. The other modes move to the
        // next page and append to the list, unless that page is still loading.
        loadMore.setOnClickListener(v -> { if (mode == 2) Ui.toast(this, "每日推荐只展示一页"); else if (!loading) { page++; load(false); } });
        listHost.addView(loadMore);
    }

    /**
     * Builds one card: thumbnail on the left, and on the right the title, optional subtitle, price
     * row and shop/sales line. Tapping it opens the detail screen.
     */
    private LinearLayout productRow(Models.MallProduct p) {
        LinearLayout card = Ui.hbox(this);
        card.setBackground(Ui.round(Color.WHITE, 16, this));
        Ui.padAll(card, 12);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), 0);
        card.setLayoutParams(lp);

        ImageView img = Ui.thumb(this, 96);
        card.addView(img);
        Ui.loadImage(img, p.picUrl);

        LinearLayout texts = Ui.vbox(this);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tp.leftMargin = Ui.dp(this, 12);
        texts.setLayoutParams(tp);
        TextView title = Ui.tv(this, p.title, 14, Const.TEXT_PRIMARY);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(title);
        // The subtitle row is left out when the subtitle is empty.
        if (!p.subtitle.isEmpty()) {
            TextView sub = Ui.tv(this, p.subtitle, 11, Const.TEXT_TERTIARY);
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(sub);
        }
        LinearLayout priceRow = Ui.hbox(this);
        Ui.margin(priceRow, 0, 6, 0, 0);
        // The coupon price is shown when it is positive. Example: price 59.9 and couponPrice 49.9
        // show ¥49.9; couponPrice 0 falls back to ¥59.9.
        double price = p.couponPrice > 0 ? p.couponPrice : p.price;
        priceRow.addView(Ui.tv(this, "¥" + Ui.fmtMoney(price), 18, Const.COUPON_RED, true));
        // The red coupon tag appears only for a positive coupon amount.
        if (p.couponAmount > 0) {
            TextView tag = Ui.tv(this, "券 ¥" + Ui.fmtMoney(p.couponAmount), 11, Color.WHITE, true);
            tag.setBackground(Ui.round(Const.COUPON_RED, 4, this));
            tag.setPadding(Ui.dp(this, 4), Ui.dp(this, 1), Ui.dp(this, 4), Ui.dp(this, 1));
            Ui.margin(tag, 6, 0, 0, 0);
            priceRow.addView(tag);
        }
        texts.addView(priceRow);
        TextView meta = Ui.tv(this, p.shopName + " · 已售 " + Ui.fmtCount(p.sales), 11, Const.TEXT_TERTIARY);
        Ui.margin(meta, 0, 4, 0, 0);
        texts.addView(meta);
        card.addView(texts);

        card.setOnClickListener(v -> {
            Intent i = new Intent(this, ProductDetailActivity.class);
            // ProductDetailActivity receives the item id and platform as intent extras.
            i.putExtra("itemId", p.itemId);
            i.putExtra("platform", p.platform);
            startActivity(i);
        });
        Ui.clickable(card);
        return card;
    }
}
