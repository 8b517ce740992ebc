/*
 * Shows a coupon page with two sections, red-packet venues and a list of discounted products, each
 * filled from its own asynchronous MallApi request. onCreate builds both section titles with a
 * loading hint, adds a hidden fallback block, and then starts both requests. Each callback
 * replaces its section's content and sets a done flag and an empty flag. applyEmptyState acts only
 * once both done flags are set: it hides empty sections and shows the fallback only when both came
 * back empty. A failed request is handled exactly like an empty one.
 */
package com.selmero.browser;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** 领券中心：红包会场 + 今日优惠。 */
public class CouponActivity extends BaseActivity {

    /**
     * The hosts are emptied and refilled by the callbacks. The fallback lets the user open the
     * shop or rebuild the page.
     */
    private LinearLayout redHost, promoHost, fallbackHost;
    private TextView redTitle, promoTitle;
    /**
     * The done flags gate applyEmptyState until both requests have answered. The empty flags
     * record failure or no data, and failure counts as empty.
     */
    private boolean redDone, promoDone, redEmpty, promoEmpty;

    /**
     * The views must exist before loadRed and loadPromos run, because their callbacks write into
     * redHost and promoHost directly.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.page(this, "领券中心");

        redTitle = Ui.sectionTitle(this, "红包 · 会场");
        Ui.pad(redTitle, Const.SPACE_LG, Const.SPACE_MD, Const.SPACE_LG, 0);
        root.addView(redTitle);
        redHost = Ui.vbox(this); root.addView(redHost);
        // The placeholder stays until that section's callback clears the host.
        redHost.addView(hint("正在加载…"));

        promoTitle = Ui.sectionTitle(this, "今日优惠");
        Ui.pad(promoTitle, Const.SPACE_LG, Const.SPACE_MD, Const.SPACE_LG, 0);
        root.addView(promoTitle);
        promoHost = Ui.vbox(this); root.addView(promoHost);
        promoHost.addView(hint("正在加载…"));

        // Built up front but hidden, so applyEmptyState only has to toggle visibility.
        fallbackHost = buildFallback();
        fallbackHost.setVisibility(View.GONE);
        root.addView(fallbackHost);

        View spacer = new View(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 24)));
        root.addView(spacer);

        // Both requests run independently and may finish in either order; the flags make the
        // result the same in both cases.
        loadRed();
        loadPromos();
    }

    /** 两段都为空时显示的兜底区块。 */
    private LinearLayout buildFallback() {
        LinearLayout box = Ui.vbox(this);
        box.setGravity(Gravity.CENTER);

        TextView empty = Ui.tv(this, "暂无活动，去商城逛逛吧", Const.FONT_MD, Const.TEXT_SECONDARY);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(0, Ui.dp(this, 24), 0, Ui.dp(this, 14));
        box.addView(empty);

        TextView go = Ui.primaryButton(this, "去商城逛逛");
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(Ui.dp(this, 160), Ui.dp(this, Const.HEIGHT_BUTTON));
        glp.gravity = Gravity.CENTER;
        go.setLayoutParams(glp);
        // Opens the shopping screen on top of this one without finishing it.
        go.setOnClickListener(v -> startActivity(new Intent(this, ShoppingActivity.class)));
        box.addView(go);

        TextView reload = Ui.outlineButton(this, "重新加载", Const.PRIMARY);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(Ui.dp(this, 120), Ui.dp(this, 36));
        rlp.gravity = Gravity.CENTER;
        rlp.topMargin = Ui.dp(this, 10);
        reload.setLayoutParams(rlp);
        // recreate rebuilds the activity, which resets every flag and sends both requests again.
        reload.setOnClickListener(v -> recreate());
        box.addView(reload);

        return box;
    }

    /** 两段都加载完才决定显示哪块。 */
    private void applyEmptyState() {
        // If only one section has answered, nothing is hidden yet, so a fast empty result cannot
        // show the fallback too early.
        if (!redDone || !promoDone) return;
        redTitle.setVisibility(redEmpty ? View.GONE : View.VISIBLE);
        redHost.setVisibility(redEmpty ? View.GONE : View.VISIBLE);
        promoTitle.setVisibility(promoEmpty ? View.GONE : View.VISIBLE);
        promoHost.setVisibility(promoEmpty ? View.GONE : View.VISIBLE);
        boolean allEmpty = redEmpty && promoEmpty;
        fallbackHost.setVisibility(allEmpty ? View.VISIBLE : View.GONE);
        // In a LinearLayout, bringToFront moves the child to the end of the child list. The
        // fallback therefore ends up below the spacer rather than above it.
        fallbackHost.bringToFront();
    }

    private void loadRed() {
        MallApi.redpackets(new MallApi.Cb<List<Models.RedPacket>>() {
            @Override public void ok(List<Models.RedPacket> packets) {
                // Skips view updates when the response arrives after the activity has started
                // finishing.
                if (isFinishing()) return;
                redHost.removeAllViews();
                // packets must be non-null here, because isEmpty is called on it directly.
                redEmpty = packets.isEmpty();
                if (!redEmpty) for (Models.RedPacket r : packets) redHost.addView(redCard(r));
                redDone = true; applyEmptyState();
            }
            @Override public void fail(String msg) {
                if (isFinishing()) return;
                // Failures show no message; the section simply counts as empty and is hidden once
                // both sections have answered.
                redHost.removeAllViews(); redEmpty = true; redDone = true; applyEmptyState();
            }
        });
    }
    private void loadPromos() {
        // The request uses a fixed platform code and asks for up to 20 products.
        MallApi.promos("taobao", 20, new MallApi.Cb<Models.MallProductList>() {
            @Override public void ok(Models.MallProductList result) {
                if (isFinishing()) return;
                promoHost.removeAllViews();
                // A null response and an empty list both count as empty. When result is present,
                // result.list must be non-null.
                promoEmpty = result == null || result.list.isEmpty();
                if (!promoEmpty) for (Models.MallProduct p : result.list) promoHost.addView(promoRow(p));
                promoDone = true; applyEmptyState();
            }
            @Override public void fail(String msg) {
                if (isFinishing()) return;
                // This mirrors the red-packet failure path, so the fallback appears when both
                // sections fail.
                promoHost.removeAllViews(); promoEmpty = true; promoDone = true; applyEmptyState();
            }
        });
    }
    /**
     * Builds the centred grey loading text placed in each section before its data arrives.
     */
    private TextView hint(String s) { TextView t = Ui.tv(this, s, Const.FONT_SM, Const.TEXT_TERTIARY); t.setGravity(Gravity.CENTER); t.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 16)); return t; }

    private LinearLayout redCard(Models.RedPacket r) {
        LinearLayout card = Ui.hbox(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), 0);
        card.setLayoutParams(lp); card.setBackground(Ui.round(Color.WHITE, Const.RADIUS_CARD, this)); Ui.padAll(card, 14);

        LinearLayout info = Ui.vbox(this);
        info.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Empty fields get built-in text, so a packet with no title or platform still shows a
        // readable card.
        info.addView(Ui.tv(this, TextUtils.isEmpty(r.title) ? "限时红包会场" : r.title, Const.FONT_LG, Const.TEXT_PRIMARY, true));
        info.addView(Ui.tv(this, TextUtils.isEmpty(r.platform) ? "点击领取红包 / 进入活动会场" : (r.platform + " 专属会场"), Const.FONT_XS, Const.TEXT_TERTIARY));
        card.addView(info);
        TextView get = Ui.tv(this, "去领取", Const.FONT_SM, Const.PRIMARY, true);
        get.setGravity(Gravity.CENTER); get.setBackground(Ui.round(Const.PRIMARY_LIGHT, Const.RADIUS_PILL, this));
        get.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        card.addView(get);
        // The URL is checked when the card is tapped, not when it is built, so cards without a
        // link still appear but only show a toast.
        card.setOnClickListener(v -> { if (TextUtils.isEmpty(r.url)) Ui.toast(this, "暂无活动链接"); else Ui.openBrowser(this, r.url); });
        Ui.clickable(card); return card;
    }

    private LinearLayout promoRow(Models.MallProduct p) {
        LinearLayout card = Ui.hbox(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), 0);
        card.setLayoutParams(lp); card.setBackground(Ui.round(Color.WHITE, Const.RADIUS_CARD, this)); Ui.padAll(card, 12);

        ImageView img = Ui.thumb(this, 88); Ui.loadImage(img, p.picUrl); card.addView(img);
        LinearLayout info = Ui.vbox(this);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); ip.leftMargin = Ui.dp(this, 12);
        info.setLayoutParams(ip);
        TextView title = Ui.tv(this, p.title, Const.FONT_MD, Const.TEXT_PRIMARY); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(title);
        LinearLayout priceRow = Ui.hbox(this);
        // A positive coupon price replaces the list price and adds the "after coupon" prefix. With
        // price 59 and couponPrice 39.9, the card shows 39.9 with that prefix; with couponPrice 0
        // it shows 59 with the plain currency sign.
        double shownPrice = p.couponPrice > 0 ? p.couponPrice : p.price;
        priceRow.addView(Ui.tv(this, (p.couponPrice > 0 ? "券后 ¥" : "¥") + Ui.fmtMoney(shownPrice), Const.FONT_LG, Const.COUPON_RED, true));
        // The coupon badge appears only when there is a positive coupon amount.
        if (p.couponAmount > 0) {
            TextView tag = Ui.badge(this, "券 ¥" + Ui.fmtMoney(p.couponAmount), Color.WHITE, Const.COUPON_RED);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); tp.leftMargin = Ui.dp(this, 6); tp.gravity = Gravity.CENTER_VERTICAL;
            priceRow.addView(tag, tp);
        }
        LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); pr.topMargin = Ui.dp(this, 6);
        info.addView(priceRow, pr);
        // The shop and sales line is added only when a shop name is present.
        if (!TextUtils.isEmpty(p.shopName)) info.addView(Ui.tv(this, p.shopName + " · 已售 " + Ui.fmtCount(p.sales), Const.FONT_XS, Const.TEXT_TERTIARY));
        card.addView(info);
        // The detail screen receives the item id and a platform code that falls back to the same
        // fixed code used by the promo request when the product has none.
        card.setOnClickListener(v -> { Intent in = new Intent(this, ProductDetailActivity.class); in.putExtra("itemId", p.itemId); in.putExtra("platform", TextUtils.isEmpty(p.platform) ? "taobao" : p.platform); startActivity(in); });
        Ui.clickable(card); return card;
    }
}
