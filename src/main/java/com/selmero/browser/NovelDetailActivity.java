/*
 * Shows one novel's detail screen: a header with a back button and title, a cover card, read and
 * listen buttons, and a chapter list revealed in batches. onCreate reads the novel id and saved
 * reading progress, builds the fixed header and a ScrollView host, then calls load. load fetches
 * through NovelApi.detail and updates the loading, error and detail fields. render rebuilds the
 * whole scroll content from those fields plus progressNo and visible each time any of them
 * changes. Every navigation goes through openReader, which starts NovelReaderActivity with the
 * novel id, chapter number, title and whether to start listening.
 */
package com.selmero.browser;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * 小说详情页。
 * 含封面卡片、简介、动作条（开始阅读 / 听书）、章节分页列表。
 */
public class NovelDetailActivity extends BaseActivity {
    /**
     * Chapters added per page of the list: 60 rows are shown at first, and each 加载更多 tap adds 60
     * more.
     */
    private static final int BATCH = 60;

    private int id;
    private Models.NovelDetail detail;
    /**
     * Starts true so a render before the fetch returns shows the spinner. An empty error string
     * means no error.
     */
    private boolean loading = true;
    private String error = "";
    /**
     * Count of chapter rows to show. It grows by BATCH and is not reset by load, so a retry keeps
     * the expanded list.
     */
    private int visible = BATCH;
    /**
     * Saved chapter number for this novel from data.getNovelProgress. A value above 0 turns the
     * read button into continue and picks the row to mark.
     */
    private int progressNo;

    private LinearLayout contentHost;
    private ScrollView   scroll;
    private TextView     headerTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        // Defaults to 0 when the extra is absent, and that id is then used for both the progress
        // lookup and the fetch.
        id = in.getIntExtra("id", 0);
        // Progress is read at creation and again on each return (onResume), so the button text
        // and the 续 badge follow the reader.
        progressNo = data.getNovelProgress(id);

        LinearLayout root = Ui.vbox(this);
        root.setBackgroundColor(Const.BG);

        root.addView(buildHeader());
        scroll = new ScrollView(this);
        // Zero height with weight 1 lets the scroll area take all the height below the 48dp
        // header.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        contentHost = Ui.vbox(this);
        scroll.addView(contentHost,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // load runs after contentHost exists, because its first render call clears and fills that
        // view.
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        int saved = data.getNovelProgress(id);
        // Rebuilds only when progress changed. Right after onCreate the saved value equals
        // progressNo, so no extra render happens.
        if (saved != progressNo) { progressNo = saved; render(); }
    }

    private LinearLayout buildHeader() {
        LinearLayout bar = Ui.hbox(this);
        bar.setBackgroundColor(Color.WHITE);
        bar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));
        Ui.pad(bar, 4, 0, 16, 0);

        ImageView back = Ui.iconBtn(this, "back", 22, Const.TEXT_PRIMARY);
        back.setOnClickListener(v -> finish());
        bar.addView(back);

        // The title passed by the opener shows while loading. load replaces it with the fetched
        // title when that title is non-empty.
        String t = getIntent().getStringExtra("title");
        headerTitle = Ui.tv(this, t == null ? "小说详情" : t, 16, Const.TEXT_PRIMARY, true);
        headerTitle.setSingleLine(true);
        headerTitle.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(headerTitle);
        return bar;
    }

    private void load() {
        // Resets state and renders the spinner before the request, so a retry from the error view
        // first clears the old error.
        loading = true; error = ""; render();
        NovelApi.detail(id, new MallApi.Cb<Models.NovelDetail>() {
            @Override public void ok(Models.NovelDetail r) {
                detail = r;
                loading = false;
                if (headerTitle != null && !TextUtils.isEmpty(r.title))
                    headerTitle.setText(r.title);
                render();
            }
            @Override public void fail(String msg) { loading = false; error = msg; render(); }
        });
    }

    private void render() {
        // Every call rebuilds from scratch. Loading takes priority, then an error message or a
        // missing detail shows the error view.
        contentHost.removeAllViews();
        if (loading) { contentHost.addView(Ui.loading(this)); return; }
        if (!TextUtils.isEmpty(error) || detail == null) {
            contentHost.addView(errorState());
            return;
        }
        contentHost.addView(headCard());

        // 动作条
        LinearLayout actionRow = Ui.hbox(this);
        LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionLp.setMargins(Ui.dp(this,16), Ui.dp(this,16), Ui.dp(this,16), 0);
        actionRow.setLayoutParams(actionLp);

        // With progressNo 12 the button reads 继续阅读（第12章） and opens chapter 12; with 0 it reads
        // 开始阅读 and opens chapter 1. The listen button uses the same chapter choice with autoPlay
        // set.
        TextView read = Ui.primaryButton(this, progressNo > 0
                ? "继续阅读（第" + progressNo + "章）" : "开始阅读");
        read.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1));
        read.setOnClickListener(v -> openReader(progressNo > 0 ? progressNo : 1, false));
        actionRow.addView(read);

        TextView listen = Ui.tv(this, "听书", 14, Const.PRIMARY, true);
        listen.setGravity(Gravity.CENTER);
        listen.setBackground(Ui.round(Const.PRIMARY_LIGHT, 10, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Ui.dp(this, 76), Ui.dp(this, 40));
        lp.leftMargin = Ui.dp(this, 8);
        listen.setLayoutParams(lp);
        listen.setOnClickListener(v -> openReader(progressNo > 0 ? progressNo : 1, true));
        Ui.clickable(listen);
        actionRow.addView(listen);

        contentHost.addView(actionRow);

        // 目录
        LinearLayout tocHeader = Ui.hbox(this);
        LinearLayout.LayoutParams tocLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tocLp.setMargins(Ui.dp(this,16), Ui.dp(this,20), Ui.dp(this,16), Ui.dp(this,8));
        tocHeader.setLayoutParams(tocLp);
        TextView tocTitle = Ui.tv(this, "目录", 16, Const.TEXT_PRIMARY, true);
        tocTitle.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tocHeader.addView(tocTitle);
        List<Models.NovelChapterMeta> chapters = detail.chapters;
        // The count prefers detail.total when positive and falls back to the loaded list size, so
        // total 0 with 35 entries shows 共35章.
        tocHeader.addView(Ui.tv(this, "共" + (detail.total > 0 ? detail.total : chapters.size()) + "章",
                11, Const.TEXT_TERTIARY));
        contentHost.addView(tocHeader);

        // An empty list shows the placeholder. end and remain are then 0, so the bottom spacer is
        // still added.
        if (chapters.isEmpty()) {
            TextView none = Ui.tv(this, "暂无章节", 14, Const.TEXT_TERTIARY);
            none.setGravity(Gravity.CENTER);
            Ui.margin(none, 0, 40, 0, 40);
            contentHost.addView(none);
        }
        // Example: with 150 chapters, 60 rows show and 90 remain. One tap sets visible to 120,
        // leaving 30. Another tap sets it to 180, end clamps to 150, and the spacer replaces the
        // button.
        int end = Math.min(visible, chapters.size());
        for (int i = 0; i < end; i++) contentHost.addView(chapterRow(chapters.get(i)));

        int remain = chapters.size() - end;
        if (remain > 0) {
            TextView more = Ui.tv(this, "加载更多（还剩" + remain + "章）", 14, Const.TEXT_SECONDARY, true);
            more.setGravity(Gravity.CENTER);
            more.setBackground(Ui.round(Color.WHITE, 10, this));
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 40));
            mp.setMargins(Ui.dp(this,16), Ui.dp(this,12), Ui.dp(this,16), Ui.dp(this,24));
            more.setLayoutParams(mp);
            // Raising visible and re-rendering rebuilds the whole content with BATCH more rows.
            more.setOnClickListener(v -> { visible += BATCH; render(); });
            Ui.clickable(more);
            contentHost.addView(more);
        } else {
            View pad = new View(this);
            pad.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 24)));
            contentHost.addView(pad);
        }
    }

    /**
     * Builds the cover card. The chapter count here uses detail.total directly, unlike the list
     * header, so it can read 共0章. The category badge falls back to 小说, and the author line is
     * added only when non-empty. The description falls back to 暂无简介 and is cut at four lines.
     */
    private LinearLayout headCard() {
        LinearLayout card = Ui.vbox(this);
        card.setBackground(Ui.round(Color.WHITE, 16, this));
        Ui.padAll(card, 14);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.setMargins(Ui.dp(this,16), Ui.dp(this,16), Ui.dp(this,16), 0);
        card.setLayoutParams(cp);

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

        LinearLayout badgeRow = Ui.hbox(this);
        Ui.margin(badgeRow, 0, 8, 0, 0);
        badgeRow.addView(Ui.badge(this, TextUtils.isEmpty(detail.category) ? "小说" : detail.category,
                Const.PRIMARY, Const.PRIMARY_LIGHT));
        TextView cnt = Ui.tv(this, "共" + detail.total + "章", 12, Const.TEXT_SECONDARY);
        Ui.margin(cnt, 10, 0, 0, 0);
        badgeRow.addView(cnt);
        if (detail.hot) {
            TextView hot = Ui.tv(this, "HOT", 11, Const.DANGER, true);
            Ui.margin(hot, 10, 0, 0, 0);
            badgeRow.addView(hot);
        }
        info.addView(badgeRow);
        if (!TextUtils.isEmpty(detail.author)) {
            TextView authorText = Ui.tv(this, detail.author, 12, Const.TEXT_TERTIARY);
            Ui.margin(authorText, 0, 6, 0, 0);
            info.addView(authorText);
        }
        row.addView(info);
        card.addView(row);

        TextView desc = Ui.tv(this,
                TextUtils.isEmpty(detail.desc) ? "暂无简介" : detail.desc, 13, Const.TEXT_SECONDARY);
        desc.setMaxLines(4); desc.setEllipsize(TextUtils.TruncateAt.END);
        Ui.margin(desc, 0, 12, 0, 0);
        card.addView(desc);
        return card;
    }

    private LinearLayout chapterRow(Models.NovelChapterMeta c) {
        LinearLayout row = Ui.hbox(this);
        row.setBackground(Ui.round(Color.WHITE, 6, this));
        Ui.pad(row, 14, 0, 14, 0);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 44)));
        // The params set just above are read back to add side and bottom margins, keeping the 44dp
        // height.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) row.getLayoutParams();
        p.setMargins(Ui.dp(this,16), 0, Ui.dp(this,16), Ui.dp(this,6));
        row.setLayoutParams(p);

        // Marks the row matching saved progress with a 续 badge and a bold primary-coloured title.
        // With progressNo 0, only a chapter numbered 0 would match.
        boolean current = (c.no == progressNo);
        if (current) {
            TextView cur = Ui.badge(this, "续", Const.PRIMARY, Const.PRIMARY_LIGHT);
            Ui.margin(cur, 0, 0, 8, 0);
            row.addView(cur);
        }
        TextView t = Ui.tv(this, c.title, 14,
                current ? Const.PRIMARY : Const.TEXT_PRIMARY, current);
        t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(t);
        row.addView(Ui.icon(this, "chevron", 16, Const.TEXT_PLACEHOLDER));

        row.setOnClickListener(v -> openReader(c.no, false));
        Ui.clickable(row);
        return row;
    }

    /**
     * Shows the error text, or 加载失败 when it is empty, as happens when detail is null without an
     * error. The retry button calls load again.
     */
    private LinearLayout errorState() {
        LinearLayout box = Ui.vbox(this);
        box.setGravity(Gravity.CENTER);
        box.setPadding(Ui.dp(this, 32), Ui.dp(this, 80), Ui.dp(this, 32), Ui.dp(this, 32));
        box.addView(Ui.icon(this, "offline", 48, Const.TEXT_PLACEHOLDER));
        TextView t = Ui.tv(this,
                TextUtils.isEmpty(error) ? "加载失败" : error, 14, Const.TEXT_SECONDARY);
        t.setGravity(Gravity.CENTER); Ui.margin(t, 0, 12, 0, 0);
        box.addView(t);
        TextView retry = Ui.outlineButton(this, "重新加载", Const.PRIMARY);
        Ui.margin(retry, 0, 16, 0, 0);
        retry.setOnClickListener(v -> load());
        box.addView(retry);
        return box;
    }

    private void openReader(int chapterNo, boolean autoPlay) {
        Intent i = new Intent(this, NovelReaderActivity.class);
        i.putExtra("id", id);
        i.putExtra("no", chapterNo);
        // The title falls back to an empty string if detail has not loaded. Every caller in this
        // class is reached only from views that render builds after detail is set.
        i.putExtra("title", detail == null ? "" : detail.title);
        i.putExtra("autoPlay", autoPlay);
        startActivity(i);
    }
}
