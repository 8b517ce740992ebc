/*
 * Shows one mall item named by the itemId and platform extras. onCreate builds a titled page with
 * a loading view, then load asks MallApi for the product. A result with a title is stored in
 * product and drawn by render, after which loadRecommend fills a row of related items. A missing
 * id, a failed request or an untitled product replaces the page with an empty state. The buy and
 * copy buttons each make their own MallApi request, and tapping a related card starts a new
 * instance of this activity for that item.
 */
package com.selmero.browser;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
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

/** 商品详情：大图 + 到手价 + 标题 + 已售 + 买入引导（领券/复制淘口令）+ 猜你喜欢。 */
public class ProductDetailActivity extends BaseActivity {

    /**
     * Item key from the launching intent; an empty value makes load show the empty state without
     * making any request.
     */
    private String itemId = "";
    /**
     * Platform sent to every MallApi call except tpwd; onCreate resets it to taobao when the extra
     * is empty.
     */
    private String platform = "taobao";
    /**
     * Set only after a successful load with a non-empty title, so render can read it directly; it
     * stays null while loading or after a failure, which buyFallback checks.
     */
    private Models.MallProduct product;
    /**
     * content is the page body from Ui.page and is cleared by each redraw; recommendHost is
     * created at the end of render, so it is null until the product has been drawn.
     */
    private LinearLayout content, recommendHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemId = extra("itemId");
        platform = extra("platform");
        if (platform.isEmpty()) platform = "taobao";
        // The loading placeholder stays until load's callback clears content through showEmpty or
        // render.
        content = Ui.page(this, "商品详情");
        content.addView(Ui.loading(this));
        load();
    }

    private void load() {
        if (itemId.isEmpty()) { showEmpty(); return; }
        MallApi.product(itemId, platform, new MallApi.Cb<Models.MallProduct>() {
            @Override public void ok(Models.MallProduct p) {
                // Callbacks can arrive after the user has left; returning early avoids building
                // views for a closing activity.
                if (isFinishing()) return;
                if (p == null || TextUtils.isEmpty(p.title)) { showEmpty(); return; }
                // Recommendations are requested only after render, because renderRecommend adds
                // its views to the recommendHost that render creates.
                product = p; render(); loadRecommend();
            }
            @Override public void fail(String msg) {
                if (isFinishing()) return;
                showEmpty();
            }
        });
    }

    private void showEmpty() { content.removeAllViews(); content.addView(Ui.empty(this, "商品不存在")); }

    /**
     * Rebuilds the whole page from product: a 260dp cropped picture, then a white block with the
     * price row, title, optional subtitle, sales line and two action buttons, then an empty
     * container for recommendations.
     */
    private void render() {
        content.removeAllViews();
        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackgroundColor(Const.INPUT_BG);
        img.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 260)));
        Ui.loadImage(img, product.picUrl);
        content.addView(img);

        LinearLayout info = Ui.vbox(this);
        info.setBackgroundColor(Color.WHITE);
        Ui.padAll(info, 16);

        LinearLayout priceRow = Ui.hbox(this);
        // The shown price is the coupon price when positive, else the list price. For example,
        // price 99 with couponPrice 79 shows ¥79 and a struck-through ¥99. With couponPrice 0 it
        // shows ¥99 alone, since the next check then compares 99 > 99.
        double sale = product.couponPrice > 0 ? product.couponPrice : product.price;
        TextView priceTv = Ui.tv(this, "¥" + Ui.fmtMoney(sale), 28, Const.COUPON_RED, true);
        priceRow.addView(priceTv);
        if (product.price > sale) {
            TextView orig = Ui.tv(this, "¥" + Ui.fmtMoney(product.price), 12, Const.TEXT_TERTIARY);
            orig.setPaintFlags(orig.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            priceRow.addView(orig, wrapLp(8));
        }
        // The coupon badge depends only on a positive coupon amount, whether or not a coupon price
        // was given.
        if (product.couponAmount > 0) {
            TextView tag = Ui.badge(this, "券 ¥" + Ui.fmtMoney(product.couponAmount), Color.WHITE, Const.COUPON_RED);
            priceRow.addView(tag, wrapLp(8));
        }
        info.addView(priceRow);

        TextView title = Ui.tv(this, product.title, 18, Const.TEXT_PRIMARY, true);
        title.setMaxLines(3); title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(title, fullLp(10));

        if (!TextUtils.isEmpty(product.subtitle)) {
            TextView sub = Ui.tv(this, product.subtitle, 12, Const.TEXT_TERTIARY);
            sub.setMaxLines(2); sub.setEllipsize(TextUtils.TruncateAt.END);
            info.addView(sub, fullLp(6));
        }
        // Sales count, followed by a middle dot and the shop name when that name is present.
        String meta = "已售 " + Ui.fmtCount(product.sales);
        if (!TextUtils.isEmpty(product.shopName)) meta += " · " + product.shopName;
        TextView metaTv = Ui.tv(this, meta, 12, Const.TEXT_SECONDARY);
        info.addView(metaTv, fullLp(8));

        LinearLayout buttons = Ui.hbox(this);
        TextView buy = Ui.primaryButton(this, "领券购买");
        // Both buttons get zero width and weight 1 so they split the row evenly, with a 10dp gap
        // before the second.
        buttons.addView(buy, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
        TextView tpwd = Ui.outlineButton(this, "复制淘口令", Const.PRIMARY);
        LinearLayout.LayoutParams tpwdLp = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1);
        tpwdLp.leftMargin = Ui.dp(this, 10);
        buttons.addView(tpwd, tpwdLp);
        buy.setOnClickListener(v -> buy());
        tpwd.setOnClickListener(v -> copyTpwd());
        info.addView(buttons, fullLp(18));
        content.addView(info);

        recommendHost = Ui.vbox(this);
        content.addView(recommendHost);
    }

    private void loadRecommend() {
        MallApi.recommend(itemId, 10, platform, new MallApi.Cb<Models.MallProductList>() {
            @Override public void ok(Models.MallProductList result) {
                if (isFinishing()) return;
                // A missing result or an empty list leaves the section out entirely, heading
                // included; the fail callback also leaves it blank.
                if (result == null || result.list.isEmpty()) return;
                renderRecommend(result.list);
            }
            @Override public void fail(String msg) {}
        });
    }

    private void renderRecommend(List<Models.MallProduct> list) {
        // Guards against a call before render has created the host.
        if (recommendHost == null) return;
        TextView st = Ui.sectionTitle(this, "猜你喜欢");
        Ui.pad(st, 16, 14, 16, 8);
        recommendHost.addView(st);
        // The cards sit in one horizontal row inside this scroll view; with clipToPadding off they
        // scroll under the 16dp side padding instead of being cut off at it.
        HorizontalScrollView hsv = new HorizontalScrollView(this);
        hsv.setHorizontalScrollBarEnabled(false);
        hsv.setClipToPadding(false);
        Ui.pad(hsv, 16, 0, 16, 0);
        LinearLayout row = Ui.hbox(this);
        for (Models.MallProduct p : list) {
            row.addView(recommendCard(p));
        }
        hsv.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        recommendHost.addView(hsv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A 20dp spacer closes the section at the bottom of the page.
        View gap = new View(this);
        gap.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 20)));
        recommendHost.addView(gap);
    }

    /**
     * Builds a 120dp-wide card with a 120dp-tall picture, a two-line title and the same
     * coupon-or-list price rule that render uses.
     */
    private LinearLayout recommendCard(Models.MallProduct p) {
        LinearLayout card = Ui.vbox(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 120), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = Ui.dp(this, 10);
        card.setLayoutParams(lp);
        card.setBackground(Ui.round(Color.WHITE, 16, this));
        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackgroundColor(Const.INPUT_BG);
        img.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 120)));
        Ui.loadImage(img, p.picUrl);
        card.addView(img);
        LinearLayout texts = Ui.vbox(this);
        Ui.padAll(texts, 8);
        TextView title = Ui.tv(this, p.title, 12, Const.TEXT_PRIMARY); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(title);
        double price = p.couponPrice > 0 ? p.couponPrice : p.price;
        TextView priceTv = Ui.tv(this, "¥" + Ui.fmtMoney(price), 14, Const.COUPON_RED, true);
        texts.addView(priceTv, fullLp(4));
        card.addView(texts);
        // Tapping opens a new detail page instead of reloading this one.
        card.setOnClickListener(v -> openDetail(p));
        Ui.clickable(card);
        return card;
    }

    private void openDetail(Models.MallProduct p) {
        Intent i = new Intent(this, ProductDetailActivity.class);
        i.putExtra("itemId", p.itemId);
        // Uses the same default as onCreate, so the next page always receives a platform.
        i.putExtra("platform", TextUtils.isEmpty(p.platform) ? "taobao" : p.platform);
        startActivity(i);
    }

    /** 买入：优先用接口解析出的购买链接直接打开，失败回退到商品的 couponUrl / tbUrl。 */
    private void buy() {
        // The link resolved by MallApi is preferred; an empty url or a failed call both go to
        // buyFallback.
        MallApi.link(itemId, platform, new MallApi.Cb<String>() {
            @Override public void ok(String url) {
                if (TextUtils.isEmpty(url)) buyFallback();
                else Ui.openBrowser(ProductDetailActivity.this, url);
            }
            @Override public void fail(String msg) { buyFallback(); }
        });
    }

    /**
     * Uses couponUrl when set, otherwise tbUrl; with product null or both urls empty it only shows
     * a toast.
     */
    private void buyFallback() {
        String url = "";
        if (product != null) url = TextUtils.isEmpty(product.couponUrl) ? product.tbUrl : product.couponUrl;
        if (TextUtils.isEmpty(url)) { Ui.toast(this, "暂无购买链接"); return; }
        Ui.openBrowser(this, url);
    }

    private void copyTpwd() {
        // Copies the returned text to the clipboard under the label 淘口令. An empty result toasts a
        // failure, and a failed call toasts the message passed to fail.
        MallApi.tpwd(itemId, new MallApi.Cb<String>() {
            @Override public void ok(String model) {
                if (TextUtils.isEmpty(model)) { Ui.toast(ProductDetailActivity.this, "淘口令获取失败"); return; }
                ClipboardManager cm = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("淘口令", model));
                Ui.toast(ProductDetailActivity.this, "淘口令已复制");
            }
            @Override public void fail(String msg) { Ui.toast(ProductDetailActivity.this, msg); }
        });
    }

    /**
     * Layout for extras in the price row: wrapped size, the given left margin in dp, and vertical
     * centring against the larger price text.
     */
    private LinearLayout.LayoutParams wrapLp(int leftMarginDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Ui.dp(this, leftMarginDp);
        lp.gravity = Gravity.CENTER_VERTICAL;
        return lp;
    }

    /**
     * Full-width row below the previous one, spaced by the given top margin in dp.
     */
    private LinearLayout.LayoutParams fullLp(int topMarginDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, topMarginDp);
        return lp;
    }
}
