/*
 * Tracking-lookup screen: the user enters a parcel number and an optional company code, and
 * doQuery sends them to ExpressApi.query. While the request is pending, a loading view stands in
 * for the result. On success the result card is drawn, a PackageRecord is saved through data, and
 * the history list is rebuilt. History rows re-run the query on tap and offer deletion on long
 * press. The querying flag stops overlapping requests.
 */
package com.selmero.browser;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class PackageActivity extends BaseActivity {
    private EditText noInput, codeInput;
    private LinearLayout resultHost, historyHost;
    /**
     * Set in doQuery and cleared in both callback branches, so only one request is pending at a
     * time.
     */
    private boolean querying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.page(this, "快递查询");
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 24));

        noInput = input("输入快递单号"); root.addView(noInput);
        LinearLayout codeRow = Ui.hbox(this);
        codeRow.setPadding(0, Ui.dp(this, 10), 0, 0);
        codeInput = input("快递公司编码，留空自动识别");
        // Width 0 with weight 1 lets the code field take whatever width the fixed 88dp button
        // leaves.
        codeInput.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1));
        codeRow.addView(codeInput);
        TextView query = Ui.primaryButton(this, "查询");
        LinearLayout.LayoutParams ql = new LinearLayout.LayoutParams(Ui.dp(this, 88), Ui.dp(this, 40));
        ql.leftMargin = Ui.dp(this, 8);
        query.setLayoutParams(ql);
        query.setOnClickListener(v -> doQuery());
        codeRow.addView(query);
        root.addView(codeRow);

        resultHost = Ui.vbox(this);
        resultHost.setPadding(0, Ui.dp(this, 6), 0, 0);
        root.addView(resultHost);

        TextView historyTitle = Ui.sectionTitle(this, "查询记录");
        historyTitle.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 6));
        root.addView(historyTitle);
        historyHost = Ui.vbox(this);
        root.addView(historyHost);
        // Drawn at creation so saved records appear before any query runs.
        renderHistory();
    }

    private EditText input(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setTextSize(14);
        e.setTextColor(Const.TEXT_PRIMARY);
        e.setHintTextColor(Const.TEXT_PLACEHOLDER);
        e.setGravity(Gravity.CENTER_VERTICAL);
        e.setBackground(Ui.round(Const.INPUT_BG, 10, this));
        e.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        // codeInput replaces these params with weighted ones after creation.
        e.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 40)));
        return e;
    }

    private void doQuery() {
        String no = noInput.getText().toString().trim();
        // The empty check comes before the busy check, so a blank number always gets the toast,
        // even while a request is running.
        if (no.isEmpty()) { Ui.toast(this, "请输入快递单号"); return; }
        if (querying) return;
        String code = codeInput.getText().toString().trim();
        querying = true;
        // The previous result is swapped for a loading view; both callbacks clear it again.
        resultHost.removeAllViews();
        resultHost.addView(Ui.loading(this));
        ExpressApi.query(no, code, new MallApi.Cb<Models.ExpressResult>() {
            public void ok(Models.ExpressResult r) {
                // Reset first so the null-result early return below still leaves the button
                // usable.
                querying = false;
                resultHost.removeAllViews();
                if (r == null) { resultHost.addView(Ui.empty(PackageActivity.this, "没有查询到结果")); return; }
                resultHost.addView(buildResult(r));
                Models.PackageRecord rec = new Models.PackageRecord();
                // Falls back to the typed values when the response leaves them empty, so a history
                // tap can restore both fields and query again.
                rec.no = r.no.isEmpty() ? no : r.no;
                rec.code = r.code.isEmpty() ? code : r.code;
                rec.company = r.company;
                rec.stateText = r.stateText;
                // The first trace is stored as the latest step; buildResult also highlights index
                // 0.
                rec.lastContext = r.traces.isEmpty() ? "" : r.traces.get(0).context;
                rec.time = System.currentTimeMillis();
                // The save is followed by renderHistory so the list shows the new record at once.
                data.savePackage(rec);
                renderHistory();
            }
            public void fail(String msg) {
                querying = false;
                resultHost.removeAllViews();
                // A null or empty message becomes the generic failure text, shown both inline and
                // as a toast.
                resultHost.addView(Ui.tv(PackageActivity.this,
                    msg == null || msg.isEmpty() ? "查询失败" : msg, 14, Const.TEXT_SECONDARY));
                Ui.toast(PackageActivity.this, msg == null || msg.isEmpty() ? "查询失败" : msg);
            }
        });
    }

    /**
     * Builds the card with company, a state badge and the number, then one row per trace.
     */
    private LinearLayout buildResult(Models.ExpressResult r) {
        LinearLayout card = Ui.card(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 10);
        card.setLayoutParams(lp);
        LinearLayout head = Ui.hbox(this);
        TextView companyText = Ui.tv(this, r.company.isEmpty() ? "快递查询" : r.company, 16, Const.TEXT_PRIMARY, true);
        companyText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(companyText);
        String state = r.stateText.isEmpty() ? "未知状态" : r.stateText;
        // Orange by default; a state containing 签收 turns green, one containing 异常 or 退回 turns red.
        // For example "已签收" takes the first branch.
        int stateColor = Const.PRIMARY, stateBg = Const.PRIMARY_LIGHT;
        if (state.contains("签收")) { stateColor = Const.SUCCESS; stateBg = 0xFFE8F7EE; }
        else if (state.contains("异常") || state.contains("退回")) { stateColor = Const.DANGER; stateBg = 0xFFFEECEC; }
        Ui.add(head, Ui.badge(this, state, stateColor, stateBg));
        card.addView(head);
        TextView no = Ui.tv(this, "单号 " + r.no, 12, Const.TEXT_SECONDARY);
        no.setPadding(0, Ui.dp(this, 6), 0, 0);
        card.addView(no);

        TextView traceTitle = Ui.sectionTitle(this, "物流轨迹");
        traceTitle.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 4));
        card.addView(traceTitle);
        // With no traces the card ends with a placeholder line instead of rows.
        if (r.traces.isEmpty()) {
            card.addView(Ui.tv(this, "暂无物流轨迹", 12, Const.TEXT_TERTIARY));
            return card;
        }
        for (int i = 0; i < r.traces.size(); i++) {
            Models.ExpressTrace tr = r.traces.get(i);
            LinearLayout row = Ui.hbox(this);
            LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The first row gets 6dp top spacing and an accent dot, later rows get 12dp and grey
            // dots, so the first trace stands out.
            rl.topMargin = Ui.dp(this, i == 0 ? 6 : 12);
            row.setLayoutParams(rl);
            View dot = new View(this);
            dot.setBackground(Ui.oval(i == 0 ? Const.PRIMARY : 0xFFCBD5E1, 0, this));
            row.addView(dot, new LinearLayout.LayoutParams(Ui.dp(this, 8), Ui.dp(this, 8)));
            LinearLayout texts = Ui.vbox(this);
            LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            tl.leftMargin = Ui.dp(this, 10);
            texts.setLayoutParams(tl);
            TextView timeText = Ui.tv(this, tr.time, 11, Const.TEXT_TERTIARY, true);
            TextView contextText = Ui.tv(this, tr.context, 13, Const.TEXT_PRIMARY);
            contextText.setPadding(0, Ui.dp(this, 2), 0, 0);
            texts.addView(timeText); texts.addView(contextText);
            row.addView(texts);
            card.addView(row);
        }
        return card;
    }

    private void renderHistory() {
        historyHost.removeAllViews();
        // The list is read fresh on each call, so any change through data shows after this
        // rebuild.
        List<Models.PackageRecord> records = data.getPackages();
        if (records.isEmpty()) { historyHost.addView(Ui.empty(this, "还没有查询记录")); return; }
        LinearLayout card = Ui.vbox(this);
        card.setBackground(Ui.round(Color.WHITE, 16, this));
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cl.topMargin = Ui.dp(this, 8);
        card.setLayoutParams(cl);
        for (int i = 0; i < records.size(); i++) {
            Models.PackageRecord p = records.get(i);
            // The subtitle is the formatted time plus the state; an empty state falls back to
            // company, and both empty fall back to "待查询". For example, empty state with company
            // "X" gives "<time> · X".
            String sub = Ui.fmtTime(p.time) + " · " + (p.stateText.isEmpty() ? (p.company.isEmpty() ? "待查询" : p.company) : p.stateText);
            LinearLayout r = Ui.row(this, "clock", p.no, sub, v -> {
                // doQuery re-reads both inputs, so the stored code is what gets sent.
                noInput.setText(p.no); codeInput.setText(p.code); doQuery();
            });
            // Returning true consumes the long press so the row's click action does not also fire.
            r.setOnLongClickListener(v -> { confirmRemove(p); return true; });
            card.addView(r);
            // Dividers go between rows only; none follows the last row.
            if (i < records.size() - 1) card.addView(Ui.divider(this, 50));
        }
        historyHost.addView(card);
    }

    private void confirmRemove(Models.PackageRecord p) {
        new AlertDialog.Builder(this).setTitle("删除查询记录").setMessage(p.no)
            .setPositiveButton("删除", (d, w) -> { data.removePackage(p.no); renderHistory(); })
            .setNegativeButton("取消", null).show();
    }
}
