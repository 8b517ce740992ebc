/*
 * Lists best-selling products in pages of 20 from MallApi.hotGoods, numbers them by rank, and
 * opens a product detail page on tap. items collects every page loaded so far, page holds the
 * number of the latest request, and loading stops a second request from starting while one is in
 * flight. Each callback redraws the whole list from items, and the list ends with a load-more text
 * that advances page and fetches the next batch.
 */
package com.selmero.browser;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 热销榜单页（分页加载、排行名次、优惠券价） */
public class HotGoodsActivity extends BaseActivity {
    private LinearLayout listHost;
    /**
     * Holds all products fetched so far, in arrival order. A product's rank comes from its index
     * in this list.
     */
    private final List<Models.MallProduct> items = new ArrayList<>();
    private int page = 1;
    private boolean loading = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.page(this, "热销榜单");
        listHost = Ui.vbox(this);
        root.addView(listHost);
        load(true);
    }

    /**
     * A reset starts again from page 1, drops earlier items and shows a loading view. Otherwise
     * the current rows stay and the new page is appended. Both callbacks return early once the
     * activity is finishing, so they do not touch a closing page.
     */
    private void load(boolean reset) {
        if (loading) return;
        loading = true;
        if (reset) { page = 1; items.clear(); listHost.removeAllViews(); listHost.addView(Ui.loading(this)); }
        MallApi.hotGoods(page, 20, new MallApi.Cb<List<Models.MallProduct>>() {
            @Override public void ok(List<Models.MallProduct> list) {
                if (isFinishing()) return;
                loading = false;
                // A null list adds nothing, but the list is still redrawn, which replaces the
                // loading view.
                if (list != null) items.addAll(list);
                render();
            }
            @Override public void fail(String msg) {
                if (isFinishing()) return;
                loading = false;
                // A failed next page steps the page back, so the next tap asks for it again.
                if (!reset) page--;
                render();
                // The error toast is shown only when there is nothing to display. A failed later
                // page leaves the existing rows on screen without a message.
                if (items.isEmpty()) Ui.toast(HotGoodsActivity.this, msg);
            }
        });
    }

    /**
     * The whole list is rebuilt on every call, so after three pages all 60 rows are recreated.
     */
    private void render() {
        listHost.removeAllViews();
        loading = false;
        if (items.isEmpty()) { listHost.addView(Ui.empty(this, "暂无热销商品")); return; }
        // Ranks start at 1, so items.get(2) is shown with rank 3.
        for (int i = 0; i < items.size(); i++) listHost.addView(goodsRow(i + 1, items.get(i)));
        TextView more = Ui.tv(this, loading ? "加载中…" : "加载更多", 14, Const.PRIMARY, true);
        more.setGravity(Gravity.CENTER); more.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
        // page is increased before the request. For example, with page 2 a tap requests page 3,
        // and if that fails the callback sets page back to 2, so the next tap asks for page 3
        // again.
        more.setOnClickListener(v -> { if (loading) return; page++; load(false); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, Ui.dp(this, 6), 0, Ui.dp(this, 16)); listHost.addView(more, lp);
    }

    private LinearLayout goodsRow(int rank, Models.MallProduct p) {
        LinearLayout card = Ui.hbox(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), 0);
        card.setLayoutParams(lp); card.setBackground(Ui.round(Color.WHITE, 16, this)); Ui.padAll(card, 12);

        TextView rankTv = Ui.tv(this, String.valueOf(rank), 12, Color.WHITE, true);
        rankTv.setGravity(Gravity.CENTER);
        // Ranks 1 to 3 get a red circle, and every later rank gets a grey one.
        rankTv.setBackground(Ui.oval(rank <= 3 ? Const.COUPON_RED : 0xFFCBD5E1, 0, this));
        rankTv.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24)));
        card.addView(rankTv);

        ImageView img = Ui.thumb(this, 88); Ui.margin(img, 10, 0, 0, 0); Ui.loadImage(img, p.picUrl); card.addView(img);

        LinearLayout texts = Ui.vbox(this);
        // A width of 0 with weight 1 lets the text column take whatever width is left after the
        // rank circle and the 88dp thumbnail.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tp.leftMargin = Ui.dp(this, 10); texts.setLayoutParams(tp);
        TextView title = Ui.tv(this, p.title, 14, Const.TEXT_PRIMARY); title.setMaxLines(2);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END); texts.addView(title);

        LinearLayout priceRow = Ui.hbox(this);
        // The coupon price is shown when it is positive. A couponPrice of 0 or less falls back to
        // the list price.
        double price = p.couponPrice > 0 ? p.couponPrice : p.price;
        priceRow.addView(Ui.tv(this, "¥" + Ui.fmtMoney(price), 16, Const.COUPON_RED, true));
        // The coupon badge appears only for a positive couponAmount.
        if (p.couponAmount > 0) {
            TextView tag = Ui.badge(this, "券 ¥" + Ui.fmtMoney(p.couponAmount), Color.WHITE, Const.COUPON_RED);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); tlp.leftMargin = Ui.dp(this, 6);
            tlp.gravity = Gravity.CENTER_VERTICAL; priceRow.addView(tag, tlp);
        }
        LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pr.topMargin = Ui.dp(this, 4); texts.addView(priceRow, pr);
        texts.addView(Ui.tv(this, "已售 " + Ui.fmtCount(p.sales), 11, Const.TEXT_TERTIARY));
        card.addView(texts);

        card.setOnClickListener(v -> {
            Intent i = new Intent(this, ProductDetailActivity.class);
            i.putExtra("itemId", p.itemId);
            // A null or empty platform is sent to the detail page as "taobao".
            i.putExtra("platform", TextUtils.isEmpty(p.platform) ? "taobao" : p.platform);
            startActivity(i);
        });
        Ui.clickable(card);
        return card;
    }
}
