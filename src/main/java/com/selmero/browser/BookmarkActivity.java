/*
 * Lists stored bookmarks in one rounded card. Tapping a row opens its url in the browser, a long
 * press offers deletion, and new bookmarks are added through a name and url dialog. render
 * rebuilds the list from data.getBookmarks on each onResume and after every add or delete.
 */
package com.selmero.browser;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class BookmarkActivity extends BaseActivity {
    /**
     * Emptied and refilled by render, while the add button above it stays in place.
     */
    private LinearLayout listHost;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = Ui.page(this, "书签");
        TextView add = Ui.primaryButton(this, "添加书签");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 40));
        lp.setMargins(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), 0);
        add.setLayoutParams(lp); add.setOnClickListener(v -> addBookmark());
        content.addView(add); listHost = Ui.vbox(this); content.addView(listHost);
    }
    @Override protected void onResume() { super.onResume(); render(); }
    private void render() {
        listHost.removeAllViews(); List<Models.Bookmark> list = data.getBookmarks();
        if (list.isEmpty()) { listHost.addView(Ui.empty(this, "还没有书签")); return; }
        LinearLayout card = Ui.vbox(this); card.setBackground(Ui.round(Color.WHITE, 16, this));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(Ui.dp(this,16),Ui.dp(this,12),Ui.dp(this,16),0); card.setLayoutParams(lp);
        // Each row except the last gets a divider, and the delete callback calls render again so
        // the removed row disappears.
        for (int i=0;i<list.size();i++){ Models.Bookmark b=list.get(i); LinearLayout r=Ui.row(this,"bookmark",b.name,b.url,v->Ui.openBrowser(this,b.url));
            r.setOnLongClickListener(v->{ new AlertDialog.Builder(this).setTitle("删除书签").setMessage(b.name).setPositiveButton("删除",(d,w)->{data.removeBookmark(b.id);render();}).setNegativeButton("取消",null).show(); return true;}); card.addView(r); if(i<list.size()-1) card.addView(Ui.divider(this,50)); }
        listHost.addView(card);
    }
    private void addBookmark() {
        LinearLayout box = Ui.vbox(this); Ui.padAll(box,20); EditText name=new EditText(this); name.setHint("名称"); name.setInputType(InputType.TYPE_CLASS_TEXT); EditText url=new EditText(this); url.setHint("网址"); url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI); box.addView(name); box.addView(url);
        new AlertDialog.Builder(this).setTitle("添加书签").setView(box).setPositiveButton("保存",(d,w)->{ String n=name.getText().toString().trim(), u=url.getText().toString().trim(); if(u.isEmpty()) return; if(!u.matches("(?i)^https?://.*")) u="https://"+u; if(n.isEmpty()) n=Const.hostOf(u); data.addBookmark(n,u); render();}).setNegativeButton("取消",null).show();
    }
}
