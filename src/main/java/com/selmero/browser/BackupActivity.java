/*
 * Lets the user export bookmarks, favorites, history, check-ins and favorite category names to a
 * JSON file in the app's external files directory, share the latest export, and merge a picked
 * JSON file back into the stored data. onCreate wires three buttons to exportBackup, shareBackup
 * and pickBackup. The picked file comes back through onActivityResult, which parses it and hands
 * the root object to importBackup. The lastExport field links export to share, and the status line
 * reports the result of either export or import.
 */
package com.selmero.browser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupActivity extends BaseActivity {
    /**
     * Request code checked in onActivityResult, so only results started by pickBackup are
     * imported.
     */
    private static final int REQ_IMPORT = 1001;
    /**
     * Set in onCreate and null-checked before each use; shows the last export path or the import
     * count.
     */
    private TextView status;
    /**
     * Set only after a successful write in exportBackup; shareBackup refuses while it is null, so
     * sharing needs an export earlier in the same activity instance.
     */
    private File lastExport;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = Ui.page(this, "数据备份");
        content.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 24));
        TextView desc = Ui.tv(this, "将书签、收藏、浏览记录与打卡导出为一个 JSON 文件，文件仅保存在本机。", 14, Const.TEXT_SECONDARY);
        desc.setPadding(0, Ui.dp(this, 2), 0, 0);
        content.addView(desc);

        TextView export = Ui.primaryButton(this, "导出备份");
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 40)); elp.topMargin = Ui.dp(this, 18);
        export.setLayoutParams(elp);
        export.setOnClickListener(v -> exportBackup());
        content.addView(export);

        TextView share = Ui.outlineButton(this, "分享文件", Const.PRIMARY);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 40)); slp.topMargin = Ui.dp(this, 12);
        share.setLayoutParams(slp);
        share.setOnClickListener(v -> shareBackup());
        content.addView(share);

        TextView importBtn = Ui.outlineButton(this, "导入备份", Const.PRIMARY);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 40)); ilp.topMargin = Ui.dp(this, 12);
        importBtn.setLayoutParams(ilp);
        importBtn.setOnClickListener(v -> pickBackup());
        content.addView(importBtn);

        status = Ui.tv(this, "", 12, Const.TEXT_SECONDARY); status.setPadding(0, Ui.dp(this, 14), 0, 0);
        content.addView(status);
        TextView note = Ui.tv(this, "导入为合并方式，已存在的网址会自动跳过。", 12, Const.TEXT_TERTIARY);
        note.setPadding(0, Ui.dp(this, 10), 0, 0);
        content.addView(note);
    }

    /**
     * Builds one root object holding format version 1, the creation time in milliseconds and one
     * array per data kind, then writes it as UTF-8. Any exception while building or writing ends
     * in one failure toast and leaves lastExport unchanged.
     */
    private void exportBackup() {
        try {
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("createdAt", System.currentTimeMillis());

            JSONArray bookmarks = new JSONArray();
            for (Models.Bookmark b : data.getBookmarks()) {
                JSONObject o = new JSONObject();
                o.put("id", b.id); o.put("name", b.name); o.put("url", b.url);
                o.put("category", b.category); o.put("createTime", b.createTime);
                bookmarks.put(o);
            }
            root.put("bookmarks", bookmarks);

            JSONArray favorites = new JSONArray();
            for (Models.FavoriteItem f : data.getFavorites()) {
                JSONObject o = new JSONObject();
                o.put("id", f.id); o.put("name", f.name); o.put("url", f.url);
                o.put("icon", f.icon); o.put("type", f.type); o.put("time", f.time);
                o.put("category", f.category);
                favorites.put(o);
            }
            root.put("favorites", favorites);

            JSONArray history = new JSONArray();
            for (Models.HistoryEntry h : data.getHistory()) {
                JSONObject o = new JSONObject();
                o.put("id", h.id); o.put("title", h.title); o.put("url", h.url); o.put("visitTime", h.visitTime);
                history.put(o);
            }
            root.put("history", history);

            JSONArray checkins = new JSONArray();
            for (Models.CheckinItem c : data.getCheckins()) {
                JSONObject o = new JSONObject();
                o.put("id", c.id); o.put("name", c.name); o.put("url", c.url); o.put("time", c.time);
                checkins.put(o);
            }
            root.put("checkins", checkins);

            JSONArray categories = new JSONArray();
            for (String c : data.getFavoriteCategories()) categories.put(c);
            root.put("categories", categories);

            File dir = getExternalFilesDir(null);
            // getExternalFilesDir can return null when shared storage is unavailable, hence the
            // early return before any file is created.
            if (dir == null) { Ui.toast(this, "无法写入应用目录"); return; }
            if (!dir.exists() && !dir.mkdirs()) { Ui.toast(this, "无法创建备份目录"); return; }
            // The millisecond timestamp in the name makes each export a new file instead of
            // overwriting the previous one.
            File file = new File(dir, "strolla-backup-" + System.currentTimeMillis() + ".json");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
            lastExport = file;
            if (status != null) status.setText("已导出：" + file.getAbsolutePath());
            Ui.toast(this, "已导出到 " + file.getAbsolutePath());
        } catch (Exception e) { Ui.toast(this, "导出失败"); }
    }

    /**
     * The URI carries only the file name, not its directory, under BackupProvider's authority, and
     * the read-permission flag lets the receiving app open it. If starting the chooser throws, the
     * toast gives the file path instead.
     */
    private void shareBackup() {
        if (lastExport == null || !lastExport.exists()) { Ui.toast(this, "请先导出备份"); return; }
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/json");
            send.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + BackupProvider.AUTHORITY + "/" + lastExport.getName()));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, "分享备份文件"));
        } catch (Exception e) {
            Ui.toast(this, "分享不可用，文件位于 " + lastExport.getAbsolutePath());
        }
    }

    /**
     * Opens the system picker for an openable JSON document; the chosen URI returns in
     * onActivityResult under REQ_IMPORT.
     */
    private void pickBackup() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/json");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQ_IMPORT);
    }

    /**
     * Ignores other request codes, cancellations and results without a URI. Lines are joined
     * without separators, which the JSON parser accepts because line breaks between tokens are
     * only whitespace. A null stream, unparsable text or an exception from importBackup all end in
     * the same format-error toast, and records added before the exception stay added.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_IMPORT || resultCode != RESULT_OK
                || data == null || data.getData() == null) return;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            if (in == null) throw new Exception("empty stream");
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            JSONObject root = new JSONObject(sb.toString());
            int count = importBackup(root);
            if (status != null) status.setText("已导入 " + count + " 条记录");
            Ui.toast(this, "备份已导入");
        } catch (Exception e) { Ui.toast(this, "备份文件格式不对"); }
    }

    /**
     * Merges the five arrays into stored data and returns how many entries were processed. The
     * file is rejected only when all five keys are missing or not arrays, so a file holding just
     * "categories" passes. Array entries that are not objects are skipped and not counted.
     * Exported ids are not reused: bookmarks pass only name and url, and favorites and check-ins
     * keep id 0.
     */
    private int importBackup(JSONObject root) throws Exception {
        JSONArray bookmarks = root.optJSONArray("bookmarks");
        JSONArray favorites = root.optJSONArray("favorites");
        JSONArray history = root.optJSONArray("history");
        JSONArray checkins = root.optJSONArray("checkins");
        JSONArray categories = root.optJSONArray("categories");
        if (bookmarks == null && favorites == null && history == null && checkins == null && categories == null) {
            throw new Exception("bad backup");
        }
        int count = 0;
        if (bookmarks != null) for (int i = 0; i < bookmarks.length(); i++) {
            JSONObject o = bookmarks.optJSONObject(i);
            if (o != null) { data.addBookmark(Json.str(o, "name"), Json.str(o, "url")); count++; }
        }
        if (favorites != null) for (int i = 0; i < favorites.length(); i++) {
            JSONObject o = favorites.optJSONObject(i);
            if (o != null) {
                Models.FavoriteItem f = new Models.FavoriteItem();
                f.name = Json.str(o, "name"); f.url = Json.str(o, "url");
                // The id is left at 0 so that addFavorite gives a fresh one, and "site" is passed
                // as the default when type is missing.
                f.icon = Json.str(o, "icon"); f.type = Json.str(o, "type", "site"); f.time = Json.l(o, "time"); f.category = Json.str(o, "category");
                data.addFavorite(f); count++;
            }
        }
        // Names are appended after the existing categories, keeping their order, and are not added
        // to the count.
        if (categories != null) {
            List<String> cats = new ArrayList<>(data.getFavoriteCategories());
            for (int i = 0; i < categories.length(); i++) {
                String c = categories.optString(i, "");
                // Non-string entries fall back to "" and are dropped along with empty names and
                // names already kept.
                if (!c.isEmpty() && !cats.contains(c)) cats.add(c);
            }
            data.saveFavoriteCategories(cats);
        }
        if (checkins != null) for (int i = 0; i < checkins.length(); i++) {
            JSONObject o = checkins.optJSONObject(i);
            if (o != null) {
                Models.CheckinItem c = new Models.CheckinItem();
                c.id = 0; c.name = Json.str(o, "name"); c.url = Json.str(o, "url"); c.time = Json.l(o, "time");
                // A missing or non-positive time becomes the import moment, so a check-in exported
                // without "time" is stamped with the current time.
                if (c.time <= 0) c.time = System.currentTimeMillis();
                data.addCheckin(c); count++;
            }
        }
        // The list of known urls is taken once before the loop and never updated. It covers only
        // history present before the import, so two entries with the same url in the file are both
        // added.
        List<String> visited = new ArrayList<>();
        for (Models.HistoryEntry h : data.getHistory()) visited.add(h.url);
        // count rises for every object entry even when its url is skipped: three entries, one with
        // a known url, add two records but raise count by three.
        if (history != null) for (int i = 0; i < history.length(); i++) {
            JSONObject o = history.optJSONObject(i);
            // Only title and url are restored; the exported visitTime is not read, and an address
            // already in the history is skipped.
            if (o != null) { if (!visited.contains(Json.str(o, "url"))) data.addHistory(Json.str(o, "title"), Json.str(o, "url")); count++; }
        }
        return count;
    }
}
