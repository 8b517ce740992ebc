/*
 * Shows browsing history as a single card of rows, in the order that data.getHistoryNewest
 * returns, and offers clear-all behind a confirmation dialog. render rebuilds listHost from
 * scratch, so the same method serves both the first display and the refresh after clearing.
 */
package com.selmero.browser;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** 浏览历史页 */
public class HistoryActivity extends BaseActivity {
    /**
     * Holds either the empty placeholder or the history card. It is a field so render can empty
     * and refill it.
     */
    private LinearLayout listHost;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.page(this, "浏览历史");

        TextView clear = Ui.tv(this, "清空全部记录", 14, Const.DANGER, true);
        clear.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 6));
        clear.setOnClickListener(v -> confirmClear());
        root.addView(clear);

        listHost = Ui.vbox(this);
        root.addView(listHost);
        render();
    }

    private void confirmClear() {
        // The positive button clears the history and re-renders, which switches the page to the
        // empty placeholder. Cancel only dismisses the dialog.
        new AlertDialog.Builder(this).setTitle("清空浏览历史").setMessage("清空后无法恢复，确定继续吗？")
                .setPositiveButton("清空", (d, w) -> { data.clearHistory(); render(); })
                .setNegativeButton("取消", null).show();
    }

    private void render() {
        listHost.removeAllViews();
        List<Models.HistoryEntry> list = data.getHistoryNewest();
        if (list.isEmpty()) { listHost.addView(Ui.empty(this, "还没有浏览记录")); return; }

        LinearLayout card = Ui.vbox(this); card.setBackground(Ui.round(Color.WHITE, 16, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), 0);
        card.setLayoutParams(lp);
        for (int i = 0; i < list.size(); i++) {
            Models.HistoryEntry h = list.get(i);
            String sub = Ui.fmtTime(h.visitTime) + " · " + Const.hostOf(h.url);
            // An entry with an empty title falls back to its URL, and either text is cut by Ui.cut
            // with a limit of 28. The subtitle is the visit time and the URL's host joined by " ·
            // ".
            card.addView(Ui.row(this, "clock", Ui.cut(h.title.isEmpty() ? h.url : h.title, 28), sub,
                    v -> Ui.openBrowser(this, h.url)));
            // Dividers go only between rows, so 3 entries get 2 dividers and a single entry gets
            // none.
            if (i < list.size() - 1) card.addView(Ui.divider(this, 50));
        }
        listHost.addView(card);
    }
}
