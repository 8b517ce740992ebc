/*
 * PIN-gated screen for a list of saved check-in links. onCreate reads the stored PIN from private
 * preferences and sends the user either to showSetup (no PIN yet) or to showUnlock. Both lead to
 * showVault once a PIN is set or matched. showVault renders the check-ins held by the inherited
 * data store and offers add, long-press delete and PIN change. After an add or delete is written
 * through data, showVault runs again to redraw, so each screen is built from a new newContent page
 * rather than by editing existing views.
 */
package com.selmero.browser;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** 安全锁：PIN 保护的打卡记录，支持本地存储与长按删除。 */
public class VaultActivity extends BaseActivity {

    /**
     * Preferences file name; the PIN lives here under PIN_KEY, while check-ins go through the data
     * store instead.
     */
    private static final String PREFS = "browser_data_store";
    private static final String PIN_KEY = "vault_pin";

    /**
     * Assigned in onCreate before any screen is built, so every later method may use it.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // An empty stored value, which is also what storedPin returns when nothing was ever saved,
        // means first use and routes to setup.
        if (storedPin().isEmpty()) showSetup();
        else showUnlock();
    }

    /**
     * Returns "" rather than null when no PIN was saved, so callers can call isEmpty or equals on
     * the result directly.
     */
    private String storedPin() { return prefs.getString(PIN_KEY, ""); }

    /**
     * Every screen method begins here, so moving between setup, unlock and the vault list always
     * starts from a new page titled 安全锁.
     */
    private LinearLayout newContent() {
        LinearLayout content = Ui.page(this, "安全锁");
        content.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 24));
        return content;
    }

    private EditText pinInput(String hint) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setSingleLine(true);
        // Numeric keypad with masked characters; the digits-only length rule itself is enforced by
        // validPin, not by this input type.
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        et.setTextSize(14);
        et.setTextColor(Const.TEXT_PRIMARY);
        et.setHintTextColor(Const.TEXT_PLACEHOLDER);
        et.setGravity(Gravity.CENTER_VERTICAL);
        et.setBackground(Ui.round(Const.INPUT_BG, 10, this));
        et.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        // Fixed 44dp height; callers that need a top margin pass their own 44dp LayoutParams to
        // addView, which replace these.
        et.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 44)));
        return et;
    }

    /**
     * Whole-string match of 4 to 6 ASCII digits: "1234" and "123456" pass, "123", "1234567" and
     * "12a4" fail, and null returns false.
     */
    private boolean validPin(String pin) { return pin != null && pin.matches("[0-9]{4,6}"); }

    private void showSetup() {
        LinearLayout content = newContent();
        TextView desc = Ui.tv(this, "首次使用，请设置 4-6 位数字密码", 14, Const.TEXT_SECONDARY);
        desc.setPadding(0, 0, 0, Ui.dp(this, 14));
        content.addView(desc);

        EditText first = pinInput("设置密码（4-6 位数字）");
        content.addView(first);

        EditText second = pinInput("再次输入确认");
        LinearLayout.LayoutParams secondLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 44));
        secondLp.topMargin = Ui.dp(this, 10);
        content.addView(second, secondLp);

        TextView save = Ui.primaryButton(this, "设置并进入");
        LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 40));
        saveLp.topMargin = Ui.dp(this, 18);
        save.setLayoutParams(saveLp);
        save.setOnClickListener(v -> {
            String a = first.getText().toString();
            String b = second.getText().toString();
            // Format is checked before the two entries are compared, so a short PIN reports the
            // format message even when both boxes agree.
            if (!validPin(a)) { Ui.toast(this, "密码需为 4-6 位数字"); return; }
            if (!a.equals(b)) { Ui.toast(this, "两次输入不一致"); return; }
            // apply() writes to disk asynchronously, but the in-memory preferences hold the new
            // PIN at once, so showVault and later storedPin calls already see it.
            prefs.edit().putString(PIN_KEY, a).apply();
            Ui.toast(this, "密码已设置");
            showVault();
        });
        content.addView(save);
    }

    private void showUnlock() {
        LinearLayout content = newContent();
        TextView desc = Ui.tv(this, "输入密码解锁打卡记录", 14, Const.TEXT_SECONDARY);
        desc.setPadding(0, 0, 0, Ui.dp(this, 14));
        content.addView(desc);

        EditText pin = pinInput("请输入密码");
        content.addView(pin);

        TextView unlock = Ui.primaryButton(this, "解锁");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 40));
        lp.topMargin = Ui.dp(this, 18);
        unlock.setLayoutParams(lp);
        unlock.setOnClickListener(v -> {
            // Plain string comparison with no format check: any input other than the exact stored
            // PIN, including an empty one, shows the error and stays on this screen.
            if (storedPin().equals(pin.getText().toString())) showVault();
            else Ui.toast(this, "密码不对");
        });
        content.addView(unlock);
    }

    private void showVault() {
        LinearLayout content = newContent();
        LinearLayout head = Ui.hbox(this);
        TextView title = Ui.sectionTitle(this, "打卡记录");
        // Zero width with weight 1 lets the title take the remaining row space and pushes 修改密码 to
        // the right edge.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        title.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 8));
        head.addView(title);

        TextView modify = Ui.tv(this, "修改密码", 14, Const.PRIMARY, true);
        modify.setPadding(Ui.dp(this, 8), Ui.dp(this, 10), 0, Ui.dp(this, 8));
        modify.setOnClickListener(v -> modifyPin());
        head.addView(modify);
        content.addView(head);

        // Separate container so renderCheckins can clear and refill just the list without touching
        // the header or add button.
        LinearLayout listHost = Ui.vbox(this);
        content.addView(listHost);
        renderCheckins(listHost);

        TextView add = Ui.primaryButton(this, "添加打卡");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 40));
        lp.topMargin = Ui.dp(this, 18);
        add.setLayoutParams(lp);
        add.setOnClickListener(v -> addCheckin());
        content.addView(add);
    }

    /**
     * Clears the host first so repeated calls never stack duplicate rows. An empty list shows a
     * placeholder and stops; otherwise all items go into one rounded card with a divider only
     * between rows, so three items give two dividers.
     */
    private void renderCheckins(LinearLayout host) {
        host.removeAllViews();
        List<Models.CheckinItem> list = data.getCheckins();
        if (list.isEmpty()) {
            host.addView(Ui.empty(this, "还没有打卡记录"));
            return;
        }
        LinearLayout card = Ui.vbox(this);
        card.setBackground(Ui.round(Color.WHITE, 16, this));
        for (int i = 0; i < list.size(); i++) {
            Models.CheckinItem item = list.get(i);
            // Tapping a row opens its URL; item is a per-iteration local, so each listener keeps
            // its own entry.
            LinearLayout row = Ui.row(this, "clock", item.name, Ui.fmtTime(item.time), v -> Ui.openBrowser(this, item.url));
            // Returning true consumes the long press so the row's tap action does not also fire.
            row.setOnLongClickListener(v -> { confirmRemove(item); return true; });
            card.addView(row);
            if (i < list.size() - 1) card.addView(Ui.divider(this, 50));
        }
        host.addView(card);
    }

    /**
     * Deletion goes by item.id, then showVault redraws the whole screen so the removed row
     * disappears.
     */
    private void confirmRemove(Models.CheckinItem item) {
        new android.app.AlertDialog.Builder(this).setTitle("删除打卡").setMessage(item.name)
                .setPositiveButton("删除", (d, w) -> { data.removeCheckin(item.id); showVault(); })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Builds a small form inside a dialog; the entered values are read only when 保存 is pressed.
     */
    private void addCheckin() {
        LinearLayout box = Ui.vbox(this);
        Ui.padAll(box, 20);
        EditText name = new EditText(this);
        name.setHint("名称（例如：每日签到）");
        name.setSingleLine(true);
        EditText url = new EditText(this);
        url.setHint("网址");
        url.setSingleLine(true);
        url.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        box.addView(name);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 8);
        box.addView(url, lp);

        new android.app.AlertDialog.Builder(this).setTitle("添加打卡").setView(box)
                .setPositiveButton("保存", (d, w) -> {
                    String n = name.getText().toString().trim();
                    String u = url.getText().toString().trim();
                    // Builder buttons close the dialog even on this early return, so an empty URL
                    // discards whatever was typed.
                    if (u.isEmpty()) { Ui.toast(this, "请输入网址"); return; }
                    if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://" + u;
                    // The fallback name comes from the already-prefixed URL, so Const.hostOf
                    // always receives a string that starts with a scheme.
                    if (n.isEmpty()) n = Const.hostOf(u);
                    Models.CheckinItem item = new Models.CheckinItem();
                    // time is the creation moment in epoch milliseconds, shown later through
                    // Ui.fmtTime.
                    item.id = 0; item.name = n; item.url = u; item.time = System.currentTimeMillis();
                    data.addCheckin(item);
                    showVault();
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Changing the PIN requires the current one first; unlike setup, success only shows a toast
     * and leaves the vault screen as it is.
     */
    private void modifyPin() {
        LinearLayout box = Ui.vbox(this);
        Ui.padAll(box, 20);
        EditText oldPin = pinInput("原密码");
        EditText newPin = pinInput("新密码（4-6 位数字）");
        EditText confirm = pinInput("确认新密码");
        box.addView(oldPin);
        LinearLayout.LayoutParams newPinLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 44));
        newPinLp.topMargin = Ui.dp(this, 8);
        box.addView(newPin, newPinLp);
        LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 44));
        confirmLp.topMargin = Ui.dp(this, 8);
        box.addView(confirm, confirmLp);

        new android.app.AlertDialog.Builder(this).setTitle("修改密码").setView(box)
                .setPositiveButton("保存", (d, w) -> {
                    // The old PIN is verified before the new entries are read, so a wrong old PIN
                    // reports only that error.
                    if (!storedPin().equals(oldPin.getText().toString())) { Ui.toast(this, "原密码不正确"); return; }
                    String a = newPin.getText().toString();
                    String b = confirm.getText().toString();
                    if (!validPin(a)) { Ui.toast(this, "密码需为 4-6 位数字"); return; }
                    if (!a.equals(b)) { Ui.toast(this, "两次输入不一致"); return; }
                    // Overwrites the same key that setup uses, so the next unlock on this screen
                    // needs the new value.
                    prefs.edit().putString(PIN_KEY, a).apply();
                    Ui.toast(this, "密码已修改");
                })
                .setNegativeButton("取消", null).show();
    }
}
