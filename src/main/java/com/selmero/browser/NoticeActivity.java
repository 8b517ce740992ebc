/*
 * Shows the mall notice list and tracks which notices have been read. load fetches notices through
 * MallApi.notices into the notices list, and render draws a card for each, marking a notice unread
 * when its id is not in the seen ids stored in data. Tapping a card records its id as seen, then
 * opens ProductDetailActivity when the notice has an itemId or else the first http or https link
 * in its content. The list is drawn again after each tap so the unread dot disappears.
 */
package com.selmero.browser;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 消息通知：拉取商城通知列表，点击标记已读并跳转商品详情或通知内链接。 */
public class NoticeActivity extends BaseActivity {

    private LinearLayout listHost;
    private final List<Models.MallNotice> notices = new ArrayList<>();
    /**
     * Seen notice ids, read again from data on every render so the marks follow the stored state.
     */
    private List<String> seen = new ArrayList<>();

    private static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s，。；;、]+");

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout content = Ui.page(this, "消息通知");
        listHost = Ui.vbox(this);
        content.addView(listHost);
        load();
    }

    private void load() {
        // The loading view stays until render or fail clears listHost.
        listHost.addView(Ui.loading(this));
        MallApi.notices(new MallApi.Cb<List<Models.MallNotice>>() {
            @Override public void ok(List<Models.MallNotice> v) {
                if (isFinishing()) return;
                notices.clear();
                // A null list is treated as empty, which renders the "暂无通知" view.
                if (v != null) notices.addAll(v);
                render();
            }
            @Override public void fail(String msg) {
                if (isFinishing()) return;
                listHost.removeAllViews();
                listHost.addView(Ui.empty(NoticeActivity.this, "通知加载失败"));
                Ui.toast(NoticeActivity.this, msg);
            }
        });
    }

    private void render() {
        seen = data.getNoticeSeen();
        listHost.removeAllViews();
        if (notices.isEmpty()) {
            listHost.addView(Ui.empty(this, "暂无通知"));
            return;
        }
        // A card is unread when its id is absent from the seen list fetched above.
        for (Models.MallNotice n : notices) listHost.addView(noticeCard(n, !seen.contains(n.id)));
    }

    private LinearLayout noticeCard(Models.MallNotice n, boolean unread) {
        LinearLayout card = Ui.vbox(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), 0);
        card.setLayoutParams(lp);
        card.setBackground(Ui.round(Color.WHITE, 16, this));
        Ui.padAll(card, 14);

        LinearLayout top = Ui.hbox(this);
        if (unread) {
            View dot = new View(this);
            dot.setBackground(Ui.oval(Color.parseColor("#EF4444"), 0, this));
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(Ui.dp(this, 8), Ui.dp(this, 8));
            dlp.rightMargin = Ui.dp(this, 6);
            dlp.gravity = Gravity.CENTER_VERTICAL;
            top.addView(dot, dlp);
        }
        // An empty title shows "通知"; the unread flag is passed through to Ui.tv.
        TextView title = Ui.tv(this, TextUtils.isEmpty(n.title) ? "通知" : n.title, 16, Color.parseColor("#0F172A"), unread);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (!TextUtils.isEmpty(n.time)) {
            TextView time = Ui.tv(this, n.time, 11, Color.parseColor("#5F6B7C"));
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp.leftMargin = Ui.dp(this, 8);
            tlp.gravity = Gravity.CENTER_VERTICAL;
            top.addView(time, tlp);
        }
        card.addView(top);

        if (!TextUtils.isEmpty(n.content)) {
            TextView body = Ui.tv(this, n.content, 13, Color.parseColor("#64748B"));
            body.setMaxLines(3);
            body.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            blp.topMargin = Ui.dp(this, 6);
            card.addView(body, blp);
        }
        card.setOnClickListener(v -> openNotice(n));
        Ui.clickable(card);
        return card;
    }

    private void openNotice(Models.MallNotice n) {
        // A notice without an id cannot be recorded, so it stays marked unread.
        if (!TextUtils.isEmpty(n.id)) data.saveNoticeSeen(Collections.singletonList(n.id));
        if (!TextUtils.isEmpty(n.itemId)) {
            Intent i = new Intent(this, ProductDetailActivity.class);
            i.putExtra("itemId", n.itemId);
            // Missing platform defaults to "taobao" for the detail screen.
            i.putExtra("platform", TextUtils.isEmpty(n.platform) ? "taobao" : n.platform);
            startActivity(i);
        } else {
            // Without an itemId, the first link in the content is the only target; none means a
            // toast and no navigation.
            String url = firstUrl(n.content);
            if (TextUtils.isEmpty(url)) Ui.toast(this, "该通知暂无跳转内容");
            else Ui.openBrowser(this, url);
        }
        // Redraws after navigating so the card shows as read when the user comes back.
        render();
    }

    private String firstUrl(String text) {
        // Null or empty content returns an empty string, which openNotice treats as no link.
        if (TextUtils.isEmpty(text)) return "";
        Matcher m = URL_PATTERN.matcher(text);
        return m.find() ? m.group() : "";
    }
}
