/*
 * Builds the app's screens in code: dp conversion and rounded or gradient drawables feed widget
 * factories for text, icons, buttons, rows and cards, and those feed page builders that install a
 * header, a scroll area and an optional bottom tab bar as an activity's content. The tab bar reads
 * cached config and toggles to pick which tabs appear, records each activity's current tab in a
 * weak map, and refreshTabBar can rebuild it in place. Navigation helpers open the browser, the
 * video player or an external viewer. loadImage fills image views from a byte-bounded memory cache
 * or a background download, and small formatters render money, counts, dates and truncated text.
 */
package com.selmero.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class Ui {

    private Ui() {}

    /**
     * TAB_KEYS, TAB_LABELS, TAB_ICONS and TAB_CLASSES are parallel arrays: index i describes one
     * tab in all four, so adding, removing or reordering a tab means editing all of them together.
     */
    public static final String[] TAB_KEYS   = {"home", "drama", "favorite", "novel", "shortDrama", "player", "mine"};
    public static final String[] TAB_LABELS = {"首页", "影视", "收藏", "阅读", "短剧", "播放器", "我的"};
    public static final String[] TAB_ICONS  = {"home", "movie", "heart", "bookmark", "play", "video", "user"};
    // Activity class names in this package, looked up by name when a tab is opened
    public static final String[] TAB_CLASSES = {"HomeActivity", "BrowserActivity", "FavoriteActivity", "NovelActivity",
            "ShortDramaActivity", "LocalVideoActivity", "MineActivity"};

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before truncation; at density 2.75,
     * 1dp gives 2.75 + 0.5 = 3.25, so 3 px. Negative inputs would round toward zero instead, which
     * is why lp passes negative sizes through untouched.
     */
    public static int dp(Context c, float v) {
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int screenWidth(Context c) {
        return c.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The radius is given in dp and converted here, so callers pass the same numbers on every
     * screen density.
     */
    public static GradientDrawable round(int color, int radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    /**
     * Colors run from left (start) to right (end).
     */
    public static GradientDrawable gradient(int start, int end, int radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{start, end});
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    /**
     * Adds a 1dp outline on top of the rounded fill built by round.
     */
    public static GradientDrawable stroke(int fill, int strokeColor, int radiusDp, Context c) {
        GradientDrawable d = round(fill, radiusDp, c);
        d.setStroke(dp(c, 1), strokeColor);
        return d;
    }

    /**
     * A strokeColor of 0 means no outline at all, so a fully transparent outline cannot be
     * requested.
     */
    public static GradientDrawable oval(int color, int strokeColor, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        if (strokeColor != 0) d.setStroke(dp(c, 1), strokeColor);
        return d;
    }

    /**
     * Wraps a rounded background in a RippleDrawable whose ripple color is black passed through
     * Const.alpha, with no separate mask layer.
     */
    public static Drawable ripple(Context c, int color, int radiusDp) {
        GradientDrawable bg = round(color, radiusDp, c);
        return new RippleDrawable(ColorStateList.valueOf(Const.alpha(Color.BLACK, 26)), bg, null);
    }

    /**
     * Same as ripple but the ripple color is white passed through Const.alpha.
     */
    public static Drawable rippleColor(int color, int radiusDp, Context c) {
        GradientDrawable bg = round(color, radiusDp, c);
        return new RippleDrawable(ColorStateList.valueOf(Const.alpha(Color.WHITE, 60)), bg, null);
    }

    public static void bg(View v, int color, int radiusDp) { v.setBackground(round(color, radiusDp, v.getContext())); }
    public static void bgGradient(View v, int start, int end, int radiusDp) { v.setBackground(gradient(start, end, radiusDp, v.getContext())); }

    public static LinearLayout vbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout hbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout vbox(Context c, int bgColor) { LinearLayout l = vbox(c); l.setBackgroundColor(bgColor); return l; }

    /**
     * Negative sizes pass straight through so MATCH_PARENT (-1) and WRAP_CONTENT (-2) can be given
     * in place of dp values; lp(-1, 48, c) gives full width and 48dp height.
     */
    public static LinearLayout.LayoutParams lp(int wDp, int hDp, Context c) {
        return new LinearLayout.LayoutParams(wDp < 0 ? wDp : dp(c, wDp), hDp < 0 ? hDp : dp(c, hDp));
    }

    public static LinearLayout.LayoutParams lp(int wDp, int hDp, int weight, Context c) {
        LinearLayout.LayoutParams p = lp(wDp, hDp, c);
        p.weight = weight;
        return p;
    }

    public static void add(LinearLayout parent, View child) {
        parent.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static void addFill(LinearLayout parent, View child) {
        parent.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static void pad(View v, int lDp, int tDp, int rDp, int bDp) {
        v.setPadding(dp(v.getContext(), lDp), dp(v.getContext(), tDp), dp(v.getContext(), rDp), dp(v.getContext(), bDp));
    }

    public static void padAll(View v, int pDp) { pad(v, pDp, pDp, pDp, pDp); }
    public static void padH(View v, int hDp, int vDp) { pad(v, hDp, vDp, hDp, vDp); }

    /**
     * When the view has no layout params yet, wrap-content LinearLayout params are created and
     * attached first; params that do not support margins are left as they are and the call has no
     * effect.
     */
    public static void margin(View v, int lDp, int tDp, int rDp, int bDp) {
        android.view.ViewGroup.LayoutParams p = v.getLayoutParams();
        if (p == null) { p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); v.setLayoutParams(p); }
        if (p instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) p).setMargins(dp(v.getContext(), lDp), dp(v.getContext(), tDp), dp(v.getContext(), rDp), dp(v.getContext(), bDp));
            v.setLayoutParams(p);
        }
    }

    /**
     * Only affects views already holding LinearLayout params; any other kind of params, or none,
     * is ignored.
     */
    public static void weight(View v, float w) {
        android.view.ViewGroup.LayoutParams p = v.getLayoutParams();
        if (p instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) p).weight = w;
            v.setLayoutParams(p);
        }
    }

    /**
     * Creates plain ViewGroup params when none exist, so a later margin call finds no margin
     * support; call margin first if both are needed.
     */
    public static void size(View v, int wDp, int hDp) {
        android.view.ViewGroup.LayoutParams p = v.getLayoutParams();
        if (p == null) p = new ViewGroup.LayoutParams(dp(v.getContext(), wDp), dp(v.getContext(), hDp));
        else { p.width = dp(v.getContext(), wDp); p.height = dp(v.getContext(), hDp); }
        v.setLayoutParams(p);
    }

    /**
     * Sets full width with wrap-content height, not full height.
     */
    public static void sizeFull(View v) {
        android.view.ViewGroup.LayoutParams p = v.getLayoutParams();
        if (p == null) p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        else { p.width = ViewGroup.LayoutParams.MATCH_PARENT; p.height = ViewGroup.LayoutParams.WRAP_CONTENT; }
        v.setLayoutParams(p);
    }

    public static void clickable(View v) {
        v.setClickable(true);
        v.setFocusable(true);
    }

    public static TextView tv(Context c, CharSequence text, float sizeSp, int color) {
        return tv(c, text, sizeSp, color, false);
    }

    /**
     * The extra 2dp line spacing is applied to every text built through these factories.
     */
    public static TextView tv(Context c, CharSequence text, float sizeSp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(sizeSp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setLineSpacing(dp(c, 2), 1.0f);
        return t;
    }

    public static TextView title(Context c, CharSequence text) { return tv(c, text, 18, Const.TEXT_PRIMARY, true); }
    public static TextView sub(Context c, CharSequence text) { return tv(c, text, 12, Const.TEXT_SECONDARY); }

    public static TextView sectionTitle(Context c, CharSequence text) {
        TextView t = tv(c, text, 16, Const.TEXT_PRIMARY, true);
        pad(t, 0, 14, 0, 8);
        return t;
    }

    /**
     * Resolves an icon name to a resource id by prefixing ic_ when absent, trying drawable first
     * and then mipmap; returns 0 when neither exists.
     */
    public static int iconRes(Context c, String name) {
        String key = name.startsWith("ic_") ? name : ("ic_" + name);
        int res = c.getResources().getIdentifier(key, "drawable", c.getPackageName());
        if (res == 0) res = c.getResources().getIdentifier(key, "mipmap", c.getPackageName());
        return res;
    }

    /**
     * When the icon is not found the view keeps no image but still gets the tint and size, so a
     * missing asset shows as blank space rather than failing.
     */
    public static ImageView icon(Context c, String name, int sizeDp, int tint) {
        ImageView iv = new ImageView(c);
        int res = iconRes(c, name);
        if (res != 0) iv.setImageResource(res);
        iv.setColorFilter(tint);
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return iv;
    }

    /**
     * The touch area grows by 16dp while 8dp padding on each side keeps the drawn icon at sizeDp;
     * a 22dp icon sits in a 38dp square.
     */
    public static ImageView iconBtn(Context c, String name, int sizeDp, int tint) {
        ImageView iv = icon(c, name, sizeDp, tint);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(c, sizeDp + 16), dp(c, sizeDp + 16));
        iv.setLayoutParams(p);
        iv.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 8));
        iv.setBackground(ripple(c, Color.TRANSPARENT, 20));
        clickable(iv);
        return iv;
    }

    public static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(Const.DIVIDER);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 1)));
        return v;
    }

    /**
     * Indents the line from the left by leftDp, leaving the right edge at full width.
     */
    public static View divider(Context c, int leftDp) {
        View v = new View(c);
        v.setBackgroundColor(Const.DIVIDER);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 1));
        p.leftMargin = dp(c, leftDp);
        v.setLayoutParams(p);
        return v;
    }

    public static LinearLayout card(Context c) { return card(c, 16); }

    public static LinearLayout card(Context c, int paddingDp) {
        LinearLayout l = vbox(c);
        l.setBackground(round(Color.WHITE, 16, c));
        padAll(l, paddingDp);
        return l;
    }

    /**
     * The back button finishes the activity; the title takes weight 1 so it fills the space
     * between the back button and anything added after it, and long titles are cut with an
     * ellipsis.
     */
    public static LinearLayout header(android.app.Activity a, String title) {
        LinearLayout bar = hbox(a);
        bar.setBackgroundColor(Color.WHITE);
        bar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 48)));
        ImageView back = iconBtn(a, "back", 22, Const.TEXT_PRIMARY);
        back.setOnClickListener(v -> a.finish());
        add(bar, back);
        TextView t = tv(a, title, 18, Const.TEXT_PRIMARY, true);
        t.setSingleLine(true);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        t.setLayoutParams(tp);
        bar.addView(t);
        pad(t, 0, 0, 16, 0);
        return bar;
    }

    /**
     * The action text is appended after the weighted title, which pushes it to the right end; with
     * a null action the bar matches the plain header.
     */
    public static LinearLayout header(android.app.Activity a, String title, String action, View.OnClickListener onAction) {
        LinearLayout bar = header(a, title);
        if (action != null) {
            TextView tv = tv(a, action, 14, Const.PRIMARY, true);
            tv.setPadding(dp(a, 12), dp(a, 8), dp(a, 16), dp(a, 8));
            tv.setOnClickListener(onAction);
            add(bar, tv);
        }
        return bar;
    }

    public static TextView button(Context c, String text, int bgColor, int textColor) {
        TextView b = tv(c, text, 14, textColor, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(round(bgColor, 10, c));
        b.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 40)));
        clickable(b);
        return b;
    }

    public static TextView primaryButton(Context c, String text) {
        // Passes 0 as the fill only to reuse the sizing and click setup, then replaces that
        // background with the primary gradient.
        TextView b = button(c, text, 0, Color.WHITE);
        b.setBackground(gradient(Const.PRIMARY_START, Const.PRIMARY_END, 10, c));
        return b;
    }

    public static TextView outlineButton(Context c, String text, int color) {
        TextView b = tv(c, text, 14, color, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(stroke(Color.WHITE, color, 10, c));
        b.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(c, 36)));
        pad(b, 14, 0, 14, 0);
        clickable(b);
        return b;
    }

    public static TextView chip(Context c, String text, boolean active) {
        TextView t = tv(c, text, 14, active ? Const.PRIMARY : Const.TEXT_SECONDARY, active);
        t.setGravity(Gravity.CENTER);
        // A 999dp radius exceeds half the 32dp height, so the corners round into a pill shape.
        t.setBackground(round(active ? Const.PRIMARY_LIGHT : Const.INPUT_BG, 999, c));
        t.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(c, 32)));
        pad(t, 14, 0, 14, 0);
        clickable(t);
        return t;
    }

    public static TextView badge(Context c, String text, int color, int bg) {
        TextView t = tv(c, text, 11, color, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(round(bg, 6, c));
        pad(t, 6, 2, 6, 2);
        return t;
    }

    /**
     * Prefixes the yuan sign to fmtMoney's output, so whole prices show no decimals.
     */
    public static TextView priceText(Context c, double price) {
        return tv(c, "¥" + fmtMoney(price), 16, Const.COUPON_RED, true);
    }

    /**
     * Builds a 64dp full-width list row: icon, a weighted text column that takes the leftover
     * width, and a trailing chevron. The subtitle line is added only when it is non-null and
     * non-empty, and the click listener only when one is given.
     */
    public static LinearLayout row(Context c, String iconName, String title, String subtitle, View.OnClickListener onClick) {
        LinearLayout r = hbox(c);
        r.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 64)));
        r.setBackground(ripple(c, Color.TRANSPARENT, 0));
        pad(r, 16, 0, 16, 0);
        ImageView iv = icon(c, iconName, 22, Const.PRIMARY);
        add(r, iv);
        LinearLayout texts = vbox(c);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = dp(c, 12);
        texts.setLayoutParams(lp);
        TextView t = tv(c, title, 16, Const.TEXT_PRIMARY);
        t.setSingleLine(true);
        texts.addView(t);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView s = tv(c, subtitle, 12, Const.TEXT_SECONDARY);
            s.setSingleLine(true);
            s.setEllipsize(android.text.TextUtils.TruncateAt.END);
            texts.addView(s);
        }
        r.addView(texts);
        ImageView chevron = icon(c, "chevron", 18, Const.TEXT_SECONDARY);
        add(r, chevron);
        if (onClick != null) r.setOnClickListener(onClick);
        clickable(r);
        return r;
    }

    /**
     * Clip-to-outline uses the 12dp rounded background as the outline, so CENTER_CROP images get
     * rounded corners too.
     */
    public static ImageView thumb(Context c, int sizeDp) {
        ImageView iv = new ImageView(c);
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackground(round(Const.INPUT_BG, 12, c));
        iv.setClipToOutline(true);
        return iv;
    }

    public static ImageView thumbRect(Context c, int wDp, int hDp) {
        ImageView iv = new ImageView(c);
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(c, wDp), dp(c, hDp)));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackground(round(Const.INPUT_BG, 12, c));
        iv.setClipToOutline(true);
        return iv;
    }

    public static LinearLayout empty(Context c, String text) {
        LinearLayout box = vbox(c);
        box.setGravity(Gravity.CENTER);
        box.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 220)));
        // The fixed color tints the empty-state icon independently of Const's text colors.
        ImageView iv = icon(c, "empty", 64, 0xFFCBD5E1);
        add(box, iv);
        TextView t = tv(c, text, 14, Const.TEXT_SECONDARY);
        t.setGravity(Gravity.CENTER);
        pad(t, 0, 10, 0, 0);
        box.addView(t);
        return box;
    }

    public static LinearLayout loading(Context c) {
        LinearLayout box = vbox(c);
        box.setGravity(Gravity.CENTER);
        box.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 180)));
        ProgressBar pb = new ProgressBar(c);
        pb.setIndeterminateTintList(ColorStateList.valueOf(Const.PRIMARY));
        add(box, pb);
        return box;
    }

    /**
     * Page builders replace the activity's whole content view and return the inner vertical box
     * that callers fill; calling a second one discards the first page.
     */
    public static LinearLayout scrollPage(android.app.Activity a) { return scrollPage(a, 0); }

    /**
     * A bottomPaddingDp of 0 is read as the 24dp default, so zero bottom padding cannot be
     * requested. The scroll view gets weight 1 with zero height so it fills the space the root
     * leaves over.
     */
    public static LinearLayout scrollPage(android.app.Activity a, int bottomPaddingDp) {
        LinearLayout root = vbox(a);
        root.setBackgroundColor(Const.BG);
        ScrollView sv = new ScrollView(a);
        sv.setFillViewport(true);
        sv.setClipToPadding(false);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        root.addView(sv, sp);
        LinearLayout content = vbox(a);
        content.setPadding(0, 0, 0, dp(a, bottomPaddingDp == 0 ? 24 : bottomPaddingDp));
        // FrameLayout params are used because ScrollView lays out its single child as a frame.
        sv.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        a.setContentView(root);
        return content;
    }

    public static LinearLayout page(android.app.Activity a, String title) {
        LinearLayout root = vbox(a);
        root.setBackgroundColor(Const.BG);
        root.addView(header(a, title));
        ScrollView sv = new ScrollView(a);
        sv.setFillViewport(true);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        root.addView(sv, sp);
        LinearLayout content = vbox(a);
        content.setPadding(0, 0, 0, dp(a, 24));
        sv.addView(content);
        a.setContentView(root);
        return content;
    }

    /**
     * Like page but with no bottom padding on the content and no tab bar added.
     */
    public static LinearLayout pageWithTabs(android.app.Activity a, String title, int bottomTabHeightDp) {
        LinearLayout root = vbox(a);
        root.setBackgroundColor(Const.BG);
        root.addView(header(a, title));
        ScrollView sv = new ScrollView(a);
        sv.setFillViewport(true);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        root.addView(sv, sp);
        LinearLayout content = vbox(a);
        sv.addView(content);
        a.setContentView(root);
        return content;
    }

    /**
     * The header is skipped for a null or empty title. The tab bar is added after the weighted
     * scroll view, so it stays pinned under the scrolling area instead of scrolling with it.
     */
    public static LinearLayout pageWithTab(android.app.Activity a, String title, String currentTab) {
        LinearLayout root = vbox(a);
        root.setBackgroundColor(Const.BG);
        if (title != null && !title.isEmpty()) {
            root.addView(header(a, title));
        }
        ScrollView sv = new ScrollView(a);
        sv.setFillViewport(true);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        root.addView(sv, sp);
        LinearLayout content = vbox(a);
        content.setPadding(0, 0, 0, dp(a, 16));
        sv.addView(content);
        root.addView(tabBar(a, currentTab));
        a.setContentView(root);
        return content;
    }

    /**
     * Marks the tab bar's outer frame so refreshTabBar can find it again inside the activity's
     * content.
     */
    private static final String TAB_BAR_TAG = "bottom_tab_bar_tag";
    // Remembers which tab each activity's bar shows, so the bar can be rebuilt later
    private static final Map<Activity, String> TAB_KEY_OF_ACTIVITY = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Returns a 57dp frame holding a 1dp divider at its top and the 56dp bar at its bottom. Each
     * call records current for this activity, which is what later lets refreshTabBar rebuild the
     * same selection.
     */
    public static View tabBar(android.app.Activity a, String current) {
        Models.BrowserConfig cfg = ConfigService.loadCached(a);
        TAB_KEY_OF_ACTIVITY.put(a, current);
        android.widget.LinearLayout bar = hbox(a);
        bar.setBackgroundColor(Color.WHITE);
        bar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 56)));
        bar.setPadding(0, dp(a, 4), 0, dp(a, 4));
        android.view.View top = new android.view.View(a);
        top.setBackgroundColor(Const.DIVIDER);
        android.widget.FrameLayout wrap = new android.widget.FrameLayout(a);
        wrap.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 57)));
        android.widget.FrameLayout.LayoutParams tp = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 1), android.view.Gravity.TOP);
        wrap.addView(top, tp);
        android.widget.FrameLayout.LayoutParams bp = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 56), android.view.Gravity.BOTTOM);
        wrap.addView(bar, bp);
        wrap.setTag(TAB_BAR_TAG);
        // Tabs are added after the frame is assembled; they read the config loaded at the top of
        // this call, so a config change appears only after a rebuild.
        addTabs(a, bar, current, cfg);
        return wrap;
    }

    /**
     * Rebuilds the tab bar with fresh config and toggles. It does nothing for activities that
     * never built a tab bar or whose bar is not attached. The new bar is inserted at the old bar's
     * index so its position among siblings is kept.
     */
    public static void refreshTabBar(android.app.Activity a) {
        String current = TAB_KEY_OF_ACTIVITY.get(a);
        if (current == null) return;
        android.view.ViewGroup content = a.findViewById(android.R.id.content);
        View old = content == null ? null : content.findViewWithTag(TAB_BAR_TAG);
        if (old == null || old.getParent() == null) return;
        android.view.ViewGroup parent = (android.view.ViewGroup) old.getParent();
        int idx = parent.indexOfChild(old);
        parent.removeView(old);
        parent.addView(tabBar(a, current), idx);
    }

    private static void addTabs(android.app.Activity a, LinearLayout bar, String current, Models.BrowserConfig cfg) {
        DataService data = DataService.get(a);
        for (int i = 0; i < TAB_KEYS.length; i++) {
            String key = TAB_KEYS[i];
            // The novel tab appears only when config exists, enables it, and the user toggle is
            // on; the toggle defaults to off, so a missing setting hides the tab.
            if (key.equals("novel") && (cfg == null || !cfg.novelEnabled || !data.getToggle(Const.TOGGLE_NOVEL, false))) continue;
            // The short-drama tab follows the same three conditions with its own config flag and
            // toggle.
            if (key.equals("shortDrama") && (cfg == null || !cfg.shortDramaEnabled || !data.getToggle(Const.TOGGLE_SHORT_DRAMA, false))) continue;
            boolean active = key.equals(current);
            LinearLayout item = vbox(a);
            item.setGravity(Gravity.CENTER);
            // Each shown tab gets weight 1 at zero width, so visible tabs share the bar evenly;
            // with two tabs hidden, five tabs each take a fifth.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            item.setLayoutParams(lp);
            ImageView iv = icon(a, TAB_ICONS[i], 22, active ? Const.PRIMARY : Const.TEXT_SECONDARY);
            add(item, iv);
            TextView t = tv(a, TAB_LABELS[i], 11, active ? Const.PRIMARY : Const.TEXT_SECONDARY, active);
            t.setGravity(Gravity.CENTER);
            add(item, t);
            // key and current are captured per item, so each listener opens its own tab and
            // compares against the tab this bar was built for.
            item.setOnClickListener(v -> openTab(a, key, current, cfg));
            clickable(item);
            bar.addView(item);
        }
    }

    /**
     * Tapping the current tab does nothing. The drama tab opens the browser on a fixed address
     * instead of going through the class lookup below.
     */
    private static void openTab(android.app.Activity a, String key, String current, Models.BrowserConfig cfg) {
        if (key.equals(current)) return;
        if (key.equals("drama")) {
            openBrowser(a, "https://forum.example/plugin.php?id=video&mobile=no");
            return;
        }
        // Finds the tab's position in TAB_KEYS to pick the matching class name; an unknown key
        // returns without navigating.
        int idx = -1;
        for (int i = 0; i < TAB_KEYS.length; i++) {
            if (TAB_KEYS[i].equals(key)) {
                idx = i;
                break;
            }
        }
        if (idx < 0) return;
        try {
            // The activity class is loaded by name from this package, so renaming one of those
            // classes must be mirrored in TAB_CLASSES.
            Class<?> clazz = Class.forName("com.selmero.browser." + TAB_CLASSES[idx]);
            Intent intent = new Intent(a, clazz);
            // CLEAR_TOP reuses an existing instance of the target in the back stack and drops
            // activities above it; the zero-animation transition makes switching tabs look
            // instant.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            a.startActivity(intent);
            a.overridePendingTransition(0, 0);
        } catch (Exception e) {}
    }

    /**
     * Inside BrowserActivity the URL loads in the current page instead of starting a new screen.
     * Null or empty URLs are ignored.
     */
    public static void openBrowser(android.content.Context c, String url) {
        if (url == null || url.isEmpty()) return;
        if (c instanceof com.selmero.browser.BrowserActivity) {
            ((com.selmero.browser.BrowserActivity) c).loadNewUrl(url);
            return;
        }
        Intent i = new Intent(c, com.selmero.browser.BrowserActivity.class);
        i.putExtra("url", url);
        // Starting an activity from a non-activity context requires NEW_TASK.
        if (!(c instanceof android.app.Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }

    public static void openVideo(android.content.Context c, String url, String title) {
        if (url == null || url.isEmpty()) return;
        Intent i = new Intent(c, com.selmero.browser.VideoPlayerActivity.class);
        i.putExtra("url", url);
        // A null title is sent as an empty string so the player always receives a title extra.
        i.putExtra("title", title == null ? "" : title);
        if (!(c instanceof android.app.Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }

    /**
     * Any failure to parse or start a viewer for the URL, such as no installed app handling it,
     * shows a short toast instead.
     */
    public static void openExternal(android.content.Context c, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(c instanceof android.app.Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (Exception e) {
            toast(c, "无法打开链接");
        }
    }

    public static void toast(android.content.Context c, String msg) {
        // Null or empty messages show nothing.
        if (TextUtils.isEmpty(msg)) return;
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }

    public static void statusBar(android.app.Activity a, int color, boolean darkIcons) {
        a.getWindow().setStatusBarColor(color);
        // Reads the current flags and changes only the light-status-bar bit, so other system UI
        // flags set elsewhere are kept.
        int flags = a.getWindow().getDecorView().getSystemUiVisibility();
        if (darkIcons) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        a.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Values of 10000 and up, and whole numbers, show no decimals; others show one. 25000.4 gives
     * 25000, 12.0 gives 12, 3.26 gives 3.3.
     */
    public static String fmtMoney(double v) {
        if (v >= 10000) return String.format(Locale.CHINA, "%.0f", v);
        if (v == Math.floor(v)) return String.format(Locale.CHINA, "%.0f", v);
        return String.format(Locale.CHINA, "%.1f", v);
    }

    /**
     * From 10000 up the count is shown in units of ten thousand with one decimal and the
     * ten-thousand suffix; 12345 gives 1.2 with the suffix, 9999 stays 9999.
     */
    public static String fmtCount(long n) {
        if (n >= 10000) return String.format(Locale.CHINA, "%.1f万", n / 10000.0);
        return String.valueOf(n);
    }

    /**
     * Zero or negative timestamps give an empty string. A new formatter is built on each call, so
     * no formatter instance is shared between callers.
     */
    public static String fmtTime(long ts) {
        if (ts <= 0) return "";
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        return f.format(new Date(ts));
    }

    public static String fmtDate(long ts) {
        if (ts <= 0) return "";
        SimpleDateFormat f = new SimpleDateFormat("MM-dd", Locale.CHINA);
        return f.format(new Date(ts));
    }

    /**
     * Keeps the first max characters and appends an ellipsis only when cutting, so a cut result is
     * max + 1 long; cut("abcdef", 3) gives abc followed by the ellipsis. Null gives an empty
     * string.
     */
    public static String cut(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) + "…" : s;
    }

    /**
     * The cache is limited in bytes, not entries: sizeOf reports each bitmap's byte count against
     * one eighth of the maximum heap, so a 256 MB heap allows about 32 MB of images before the
     * least recently used are evicted.
     */
    private static final android.util.LruCache<String, Bitmap> IMG_CACHE = new android.util.LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    /**
     * The view's tag is set to the URL before anything else so a later call on the same view
     * supersedes this one. A cache hit is shown at once; otherwise the download runs through
     * Http.runOnPool and the result is posted back through Http.postMain.
     */
    public static void loadImage(ImageView iv, String url) {
        if (iv == null) return;
        if (TextUtils.isEmpty(url)) return;
        iv.setTag(url);
        Bitmap cached = IMG_CACHE.get(url);
        if (cached != null) { iv.setImageBitmap(cached); return; }
        Http.runOnPool(() -> {
            Bitmap bm = download(url);
            // A failed download leaves whatever image the view already had.
            if (bm == null) return;
            IMG_CACHE.put(url, bm);
            // The bitmap is cached even when not shown; it is set only if the view's tag still
            // equals this URL, so a view reused for another URL never shows the older image.
            Http.postMain(() -> { if (url.equals(iv.getTag())) iv.setImageBitmap(bm); });
        });
    }

    /**
     * Returns null for non-2xx responses, undecodable data, or any exception, which loadImage
     * treats as no image. Timeouts are 10 seconds to connect and 15 to read.
     */
    private static Bitmap download(String url) {
        try {
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", Const.MOBILE_UA);
            // The Referer is built from the image URL's own host via Const.hostOf, as an https
            // origin.
            conn.setRequestProperty("Referer", "https://" + Const.hostOf(url) + "/");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) { conn.disconnect(); return null; }
            java.io.InputStream in = conn.getInputStream();
            Bitmap bm = BitmapFactory.decodeStream(in);
            in.close();
            conn.disconnect();
            return bm;
        } catch (Exception e) { return null; }
    }

    /**
     * Replaces only the top padding, converting it from dp, and keeps the other three sides in
     * pixels as they were.
     */
    public static void setTopPadding(View v, int topDp) {
        v.setPadding(v.getPaddingLeft(), dp(v.getContext(), topDp), v.getPaddingRight(), v.getPaddingBottom());
    }
}
