/*
 * Lists saved favorites under a row of category chips, where 全部 shows everything. Long presses
 * rename or delete a category, or move a favorite, add it to or remove it from the home 直达 grid,
 * or delete it. Every change is written to the data store and followed by render, which rebuilds
 * the whole page from fresh reads. The selected category is the only state the activity keeps
 * between renders, and dialogs edit the category list read by the current render and save it back
 * whole.
 */
package com.selmero.browser;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** 收藏页：分类筛选，长按管理分类和收藏。 */
public class FavoriteActivity extends BaseActivity {
    private LinearLayout content;
    /** An empty string selects the 全部 chip. */
    private String category = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        content = Ui.pageWithTab(this, "收藏", "favorite");
    }

    /** Rebuilt on every resume, so favorites added in the browser show up. */
    @Override protected void onResume() { super.onResume(); render(); }

    private void render() {
        content.removeAllViews();
        // Read once per render and handed to every chip and menu lambda below, so a dialog edits
        // this list and then saves it whole.
        List<String> cats = data.getFavoriteCategories();
        HorizontalScrollView hsv = new HorizontalScrollView(this);
        hsv.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = Ui.hbox(this);
        Ui.pad(chips, 16, 12, 16, 0);
        hsv.addView(chips, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(hsv);
        chips.addView(chip("全部", ""));
        for (String c : cats) {
            TextView t = chip(c, c);
            // Only real categories get the rename and delete menu; the 全部 chip has none.
            t.setOnLongClickListener(v -> { categoryMenu(c, cats); return true; });
            chips.addView(t);
        }
        TextView add = Ui.chip(this, "+ 新建分类", false);
        add.setOnClickListener(v -> askName("新建分类", "", cats, n -> { cats.add(n); data.saveFavoriteCategories(cats); render(); }));
        chips.addView(add);

        List<Models.FavoriteItem> list = new ArrayList<>();
        // With category empty every favorite passes; otherwise only those whose category string
        // equals the selection.
        for (Models.FavoriteItem f : data.getFavorites()) if (category.isEmpty() || category.equals(f.category)) list.add(f);
        if (list.isEmpty()) { content.addView(Ui.empty(this, "还没有收藏")); return; }
        LinearLayout card = Ui.vbox(this); card.setBackground(Ui.round(Color.WHITE, 16, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), 0); card.setLayoutParams(lp);
        for (int i = 0; i < list.size(); i++) {
            Models.FavoriteItem f = list.get(i);
            LinearLayout r = Ui.row(this, "heart", f.name, f.url, v -> Ui.openBrowser(this, f.url));
            r.setOnLongClickListener(v -> { itemMenu(f, cats); return true; });
            card.addView(r);
            // Dividers go only between rows, never after the last one.
            if (i < list.size() - 1) card.addView(Ui.divider(this, 50));
        }
        content.addView(card);
    }

    private TextView chip(String label, String value) {
        TextView t = Ui.chip(this, label, category.equals(value));
        Ui.margin(t, 0, 0, 8, 0);
        t.setOnClickListener(v -> { category = value; render(); });
        return t;
    }

    /** Asks for a category name; an empty or existing name is refused. */
    private void askName(String title, String old, List<String> cats, Consumer<String> done) {
        LinearLayout box = Ui.vbox(this); Ui.padAll(box, 20);
        EditText name = new EditText(this); name.setHint("分类名称"); name.setSingleLine(true); name.setText(old);
        box.addView(name);
        // The dialog closes after 保存 even when the name is refused, leaving only the toast;
        // renaming to the unchanged old name is refused too, because cats still contains it.
        new AlertDialog.Builder(this).setTitle(title).setView(box).setPositiveButton("保存", (d, w) -> {
            String n = name.getText().toString().trim();
            if (n.isEmpty()) { Ui.toast(this, "请输入分类名称"); return; }
            if (cats.contains(n)) { Ui.toast(this, "分类已存在"); return; }
            done.accept(n);
        }).setNegativeButton("取消", null).show();
    }

    private void categoryMenu(String c, List<String> cats) {
        new AlertDialog.Builder(this).setTitle(c).setItems(new String[]{"重命名", "删除"}, (d, w) -> {
            if (w == 0) askName("重命名分类", c, cats, n -> {
                // set at the old index keeps the category's position; the favorites that hold the
                // old name are renamed too, and the selection follows when it was on that chip.
                cats.set(cats.indexOf(c), n); data.saveFavoriteCategories(cats); data.renameFavoriteCategory(c, n);
                if (category.equals(c)) category = n;
                render();
            });
            else {
                // Deleting also clears the category on its favorites, and a selection on the
                // deleted chip falls back to 全部.
                cats.remove(c); data.saveFavoriteCategories(cats); data.dropFavoriteCategory(c);
                if (category.equals(c)) category = "";
                render();
            }
        }).setNegativeButton("取消", null).show();
    }

    private void itemMenu(Models.FavoriteItem f, List<String> cats) {
        // Whether the favorite is on the grid is decided by URL alone, and that sets the middle
        // item's label to add or remove.
        List<Models.SiteItem> nav = data.getCustomNavSites();
        boolean onNav = false;
        for (Models.SiteItem s : nav) if (s.url.equals(f.url)) onNav = true;
        String[] items = {"移动到分类", onNav ? "从首页直达移除" : "添加到首页直达", "删除"};
        new AlertDialog.Builder(this).setTitle(Ui.cut(f.name, 24)).setItems(items, (d, w) -> {
            if (w == 0) moveTo(f, cats);
            else if (w == 1) {
                // Removes the site when it is on the grid, otherwise adds it.
                boolean removed = nav.removeIf(s -> s.url.equals(f.url));
                // A new grid entry copies the favorite's name, url and icon.
                if (!removed) { Models.SiteItem s = new Models.SiteItem(); s.name = f.name; s.url = f.url; s.icon = f.icon; nav.add(s); }
                data.saveCustomNavSites(nav);
                Ui.toast(this, removed ? "已从首页直达移除" : "已添加到首页直达");
            } else { data.removeFavorite(f.id); render(); }
        }).setNegativeButton("取消", null).show();
    }

    /**
     * Item 0 is 不分类 and maps to the empty category; any other item w maps to cats.get(w - 1), so
     * with cats [工作, 学习] item 2 moves the favorite to 学习.
     */
    private void moveTo(Models.FavoriteItem f, List<String> cats) {
        String[] names = new String[cats.size() + 1];
        names[0] = "不分类";
        for (int i = 0; i < cats.size(); i++) names[i + 1] = cats.get(i);
        new AlertDialog.Builder(this).setTitle("移动到分类").setItems(names, (d, w) -> {
            data.updateFavoriteCategory(f.id, w == 0 ? "" : cats.get(w - 1));
            render();
        }).setNegativeButton("取消", null).show();
    }
}
