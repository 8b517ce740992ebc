/*
 * Builds a net-disk resource search screen with a keyword box, a row of engine chips from
 * DuopanApi.ENGINES, hot keyword tags and a result list. A search goes through doSearch, which
 * clears old results, shows a loading view and calls DuopanApi.search with the type at the
 * selected index. The ok callback keeps items that have a url and are not duplicates, then render
 * draws numbered cards. Tapping a card or its button calls fetch, which runs DuopanApi.save behind
 * a modal progress dialog and shows the returned title and link with copy and open actions. The
 * loading flag allows one search at a time, and currentKeyword lets a chip switch re-run only the
 * last submitted query.
 */
package com.selmero.browser;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** 网盘资源搜索：网盘搜索引擎切换 + 热门关键词 + 结果列表。 */
public class NetDiskSearchActivity extends BaseActivity {

    private EditText input;
    private LinearLayout resultHost;
    /**
     * Results of the latest search in arrival order, without duplicates; emptied at the start of
     * every search.
     */
    private final List<DuopanApi.Item> items = new ArrayList<>();
    /**
     * URLs already accepted into items; Set.add returns false for a repeat, so two results sharing
     * a url keep only the first.
     */
    private final Set<String> seenUrls = new LinkedHashSet<>();
    /**
     * Used as an index into both DuopanApi.ENGINES and DuopanApi.TYPES, so the two arrays must
     * stay aligned.
     */
    private int selectedIndex = 0;
    /**
     * True while a search request is outstanding; doSearch returns early while it is set, and both
     * search callbacks clear it.
     */
    private boolean loading = false;

    /**
     * One chip per engine, in the same order as ENGINES, so paintChips can compare each position
     * with selectedIndex.
     */
    private final List<TextView> chips = new ArrayList<>();
    private LinearLayout chipRow;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout content = Ui.page(this, "网盘资源");
        content.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 24));

        LinearLayout bar = Ui.hbox(this);
        input = new EditText(this);
        input.setHint("搜索短剧、影视、资料");
        input.setSingleLine(true);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        input.setTextSize(14);
        input.setTextColor(Color.parseColor("#0F172A"));
        input.setHintTextColor(Color.parseColor("#6B7789"));
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setBackground(Ui.round(Color.parseColor("#F1F5F9"), 10, this));
        input.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        input.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1));
        // The keyboard search action and the button both start a new query, so both update
        // currentKeyword.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                doSearch(true);
                return true;
            }
            return false;
        });
        bar.addView(input);
        TextView go = Ui.primaryButton(this, "搜索");
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Ui.dp(this, 72), Ui.dp(this, 40));
        p.leftMargin = Ui.dp(this, 8);
        go.setLayoutParams(p);
        go.setOnClickListener(v -> doSearch(true));
        bar.addView(go);
        content.addView(bar);

        // 引擎切换
        chipRow = Ui.hbox(this);
        chipRow.setPadding(0, Ui.dp(this, 10), 0, 0);
        for (int i = 0; i < DuopanApi.ENGINES.length; i++) {
            // The loop index is copied into a final local because the click lambda cannot capture
            // the changing i.
            final int idx = i;
            TextView chip = Ui.tv(this, DuopanApi.ENGINES[i], 12, Color.parseColor("#64748B"), true);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) lp.leftMargin = Ui.dp(this, 8);
            chip.setLayoutParams(lp);
            chip.setOnClickListener(v -> selectEngine(idx));
            chips.add(chip);
            chipRow.addView(chip);
        }
        content.addView(chipRow);
        // Paints the initial selection (index 0) before the user taps any chip.
        paintChips();

        // 热门关键词
        LinearLayout hotRow = Ui.hbox(this);
        hotRow.setGravity(Gravity.CENTER_VERTICAL);
        hotRow.setPadding(0, Ui.dp(this, 8), 0, 0);
        TextView hotLabel = Ui.tv(this, "热门：", 12, Color.parseColor("#5F6B7C"));
        hotRow.addView(hotLabel);
        String[] hot = { "三体", "庆余年", "斗罗大陆", "狂飙" };
        for (String h : hot) {
            TextView tag = Ui.tv(this, h, 12, Color.parseColor("#FF5A1F"));
            tag.setPadding(Ui.dp(this, 8), Ui.dp(this, 2), Ui.dp(this, 8), Ui.dp(this, 2));
            tag.setOnClickListener(v -> {
                // The tag text is written into the box first, because doSearch reads the keyword
                // from input, not from the tag.
                input.setText(h);
                input.setSelection(h.length());
                doSearch(true);
            });
            hotRow.addView(tag);
        }
        content.addView(hotRow);

        TextView tip = Ui.tv(this, "资源由第三方采集提供，若链接失效请换一条结果", 11, Color.parseColor("#5F6B7C"));
        Ui.margin(tip, 0, 8, 0, 0);
        content.addView(tip);

        resultHost = Ui.vbox(this);
        resultHost.setPadding(0, Ui.dp(this, 4), 0, 0);
        content.addView(resultHost);
    }

    private void selectEngine(int idx) {
        // Tapping the chip that is already active does nothing: no repaint and no search.
        if (selectedIndex == idx) return;
        selectedIndex = idx;
        paintChips();
        // 关键词不变则直接按新引擎重搜；关键词变了等用户点搜索
        String kw = input.getText().toString().trim();
        // Re-runs only when the trimmed box text equals the last submitted keyword; searching "三体"
        // then switching chips re-runs it, but typing new text without submitting only repaints.
        // doSearch(false) leaves currentKeyword as it is.
        if (!kw.isEmpty() && kw.equals(currentKeyword)) doSearch(false);
    }

    private void paintChips() {
        for (int i = 0; i < chips.size(); i++) {
            boolean active = i == selectedIndex;
            TextView chip = chips.get(i);
            chip.setTextColor(active ? Color.WHITE : Color.parseColor("#64748B"));
            chip.setBackground(Ui.round(active ? Color.parseColor("#FF5A1F") : Color.parseColor("#F1F5F9"), 10, this));
        }
    }

    /**
     * Keyword of the last new query; it stays empty until the first search, so chip switches
     * before then never search.
     */
    private String currentKeyword = "";

    private void doSearch(boolean newQuery) {
        String kw = input.getText().toString().trim();
        // The empty check runs before the loading check, so the prompt toast appears even while a
        // request is in flight.
        if (kw.isEmpty()) { Ui.toast(this, "请输入关键词"); return; }
        if (loading) return;
        loading = true;
        // Recorded before the request returns, so a failed search still counts as the current
        // keyword for chip switches.
        if (newQuery) currentKeyword = kw;
        items.clear(); seenUrls.clear();
        resultHost.removeAllViews();
        resultHost.addView(Ui.loading(this));
        // Type and label are read once here; the label is captured so the header names the engine
        // this request used, even if the chip changes before the reply.
        int type = DuopanApi.TYPES[selectedIndex];
        String engineLabel = DuopanApi.ENGINES[selectedIndex];
        DuopanApi.search(kw, type, new DuopanApi.SearchCb() {
            @Override public void ok(List<DuopanApi.Item> list) {
                loading = false;
                resultHost.removeAllViews();
                if (list != null) {
                    for (DuopanApi.Item it : list) {
                        // Null items and items with a null or empty url are dropped before
                        // deduplication.
                        if (it == null || it.url == null || it.url.isEmpty()) continue;
                        if (seenUrls.add(it.url)) items.add(it);
                    }
                }
                render(engineLabel);
            }
            @Override public void fail(String msg) {
                loading = false;
                resultHost.removeAllViews();
                resultHost.addView(Ui.empty(NetDiskSearchActivity.this,
                        msg != null && !msg.isEmpty() ? msg : "搜索失败，请稍后重试"));
                Ui.toast(NetDiskSearchActivity.this, msg != null && !msg.isEmpty() ? msg : "搜索失败");
            }
        });
    }

    private void render(String engineLabel) {
        resultHost.removeAllViews();
        if (items.isEmpty()) {
            resultHost.addView(Ui.empty(this, "没有找到资源，换个关键词试试"));
            return;
        }
        TextView hint = Ui.tv(this, "· " + engineLabel + "网盘 · 共 " + items.size() + " 条结果", 12, Color.parseColor("#5F6B7C"));
        Ui.margin(hint, 0, 8, 0, 0);
        resultHost.addView(hint);
        // Ranks are 1-based, so the first card is titled "1. …".
        for (int i = 0; i < items.size(); i++) resultHost.addView(card(items.get(i), i + 1));
    }

    private LinearLayout card(DuopanApi.Item it, int rank) {
        LinearLayout card = Ui.vbox(this);
        card.setBackground(Ui.ripple(this, Color.WHITE, 16));
        Ui.padAll(card, 14);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 10);
        card.setLayoutParams(lp);

        TextView title = Ui.tv(this, rank + ". " + it.title, 14, Color.parseColor("#0F172A"), true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title);

        LinearLayout foot = Ui.hbox(this);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        foot.setPadding(0, Ui.dp(this, 10), 0, 0);
        // Maps the item's numeric type back to an engine label; the badge colours are then chosen
        // by that label.
        String diskName = typeName(it.type);
        Ui.add(foot, Ui.badge(this, diskName + "网盘", diskColor(diskName), diskBg(diskName)));
        TextView get = Ui.primaryButton(this, "获取资源");
        get.setTextSize(12);
        get.setOnClickListener(v -> fetch(it));
        View spacer = new View(this);
        // A zero-width view with weight 1 takes the free space and pushes the button to the right
        // edge.
        foot.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        foot.addView(get, new LinearLayout.LayoutParams(Ui.dp(this, 88), Ui.dp(this, 34)));
        card.addView(foot);
        Ui.clickable(card);
        // The whole card opens the resource as well as the button.
        card.setOnClickListener(v -> fetch(it));
        return card;
    }

    private void fetch(DuopanApi.Item it) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("正在获取资源…");
        // Cannot be cancelled by the user; only the save callbacks dismiss it.
        pd.setCancelable(false);
        pd.show();
        DuopanApi.save(it.title, it.url, new MallApi.Cb<DuopanApi.Item>() {
            @Override public void ok(DuopanApi.Item result) {
                // When the activity is finishing, the callback returns before touching the dialog
                // or showing anything.
                if (isFinishing()) return;
                pd.dismiss();
                // The dialog shows the item returned by save, not the item that was tapped.
                showResult(result);
            }
            @Override public void fail(String msg) {
                if (isFinishing()) return;
                pd.dismiss();
                Ui.toast(NetDiskSearchActivity.this, msg != null && !msg.isEmpty() ? msg : "资源获取失败");
            }
        });
    }

    private void showResult(DuopanApi.Item it) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("资源详情");
        b.setMessage("标题：" + it.title + "\n\n链接：\n" + it.url);
        b.setPositiveButton("复制链接", (d, w) -> { copy(it.url); Ui.toast(this, "链接已复制"); });
        b.setNeutralButton("打开链接", (d, w) -> Ui.openBrowser(this, it.url));
        b.setNegativeButton("关闭", null);
        b.show();
    }

    private void copy(String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Writes nothing when the clipboard service is unavailable.
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("网盘链接", text));
    }

    private String typeName(int type) {
        // Linear search for the type in TYPES; a type not present returns "其他", which then gets
        // the neutral badge colours.
        for (int i = 0; i < DuopanApi.TYPES.length; i++) if (DuopanApi.TYPES[i] == type) return DuopanApi.ENGINES[i];
        return "其他";
    }

    /**
     * Background tint per engine label; any other label, including "其他", gets the grey default.
     */
    private int diskBg(String name) {
        if ("百度".equals(name)) return Color.parseColor("#E8F1FF");
        if ("夸克".equals(name)) return Color.parseColor("#E8F7EE");
        if ("UC".equals(name)) return Color.parseColor("#FFF3E8");
        if ("迅雷".equals(name)) return Color.parseColor("#FDECEC");
        return Color.parseColor("#F1F5F9");
    }
    private int diskColor(String name) {
        if ("百度".equals(name)) return Color.parseColor("#2563EB");
        if ("夸克".equals(name)) return Color.parseColor("#16A34A");
        if ("UC".equals(name)) return Color.parseColor("#EA580C");
        if ("迅雷".equals(name)) return Color.parseColor("#DC2626");
        return Color.parseColor("#64748B");
    }
}
