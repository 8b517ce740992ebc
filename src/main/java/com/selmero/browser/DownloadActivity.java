/*
 * Lists the device's download records and lets the user open finished files or clear them.
 * onCreate builds a header, a scrolling list host and the DownloadManager handle, then calls
 * load(), which queries the service into the items list and renders one row per record. row()
 * wires each row to open(), which picks a MIME type through mimeOf() and launches a viewer.
 * clearAll() removes the successful ids found in items and calls load() again, so items is the
 * snapshot that both rendering and clearing rely on.
 */
package com.selmero.browser;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Download manager backed by Android's DownloadManager system service.
 * Shows downloads (completed and in-progress); tapping a completed row opens
 * it, and the header's right action clears all completed records.
 */
public class DownloadActivity extends BaseActivity {

    /**
     * Vertical container inside the ScrollView; load() empties it and refills it with rows or a
     * single empty-state view.
     */
    private LinearLayout listHost;
    /**
     * Null when the service is unavailable; load() and clearAll() both check it before use.
     */
    private DownloadManager dm;
    /**
     * Records from the latest load(); clearAll() reads it instead of querying again, so it acts on
     * what the user currently sees.
     */
    private final List<Item> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.statusBar(this, Color.WHITE, true);

        LinearLayout root = Ui.vbox(this);
        root.setBackgroundColor(Const.BG);

        root.addView(Ui.header(this, "下载管理", "全部清除", v -> clearAll()));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.setVerticalScrollBarEnabled(false);
        // Height 0 with weight 1 makes the ScrollView take all vertical space left under the
        // header.
        root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        listHost = Ui.vbox(this);
        listHost.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 24));
        sv.addView(listHost, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);

        // Fetched after setContentView because load() writes into listHost, which must already
        // exist.
        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        load();
    }

    /** Read all download records and rebuild the list. */
    private void load() {
        items.clear();
        listHost.removeAllViews();
        if (dm == null) {
            listHost.addView(Ui.empty(this, "还没有下载记录"));
            return;
        }
        // Declared outside the try so the finally block can close it after a normal pass, an early
        // return or an exception.
        Cursor c = null;
        try {
            DownloadManager.Query q = new DownloadManager.Query();
            // The five status flags are ORed together, so pending, running, paused, successful and
            // failed rows are all returned.
            q.setFilterByStatus(DownloadManager.STATUS_PENDING
                    | DownloadManager.STATUS_RUNNING
                    | DownloadManager.STATUS_PAUSED
                    | DownloadManager.STATUS_SUCCESSFUL
                    | DownloadManager.STATUS_FAILED);
            c = dm.query(q);
            if (c == null) {
                listHost.addView(Ui.empty(this, "还没有下载记录"));
                return;
            }
            // Each index is looked up once; -1 means the column is absent, and the reads below
            // fall back to a default in that case.
            int iTitle = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
            int iStatus = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int iSoFar = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int iTotal = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int iUri = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            while (c.moveToNext()) {
                Item it = new Item();
                it.id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                it.title = iTitle >= 0 && !c.isNull(iTitle) ? c.getString(iTitle) : "";
                it.status = iStatus >= 0 && !c.isNull(iStatus) ? c.getInt(iStatus) : DownloadManager.STATUS_PENDING;
                it.soFar = iSoFar >= 0 && !c.isNull(iSoFar) ? c.getLong(iSoFar) : 0;
                // -1 marks an unknown size; statusText() then shows the running state without a
                // percentage.
                it.total = iTotal >= 0 && !c.isNull(iTotal) ? c.getLong(iTotal) : -1;
                it.uri = iUri >= 0 && !c.isNull(iUri) ? c.getString(iUri) : "";
                items.add(it);
            }
        } catch (Exception e) {
            // A query or read failure shows the empty state rather than a partial list; the
            // finally block still closes the cursor.
            listHost.addView(Ui.empty(this, "还没有下载记录"));
            return;
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception ignored) {
                }
            }
        }

        if (items.isEmpty()) {
            listHost.addView(Ui.empty(this, "还没有下载记录"));
            return;
        }
        for (Item it : items) {
            listHost.addView(row(it));
        }
    }

    /** One download row: file name, status text and an open hint. */
    private LinearLayout row(Item it) {
        LinearLayout card = Ui.hbox(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), 0);
        card.setLayoutParams(lp);
        card.setBackground(Ui.round(Color.WHITE, 16, this));
        Ui.padAll(card, 14);

        LinearLayout texts = Ui.vbox(this);
        texts.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView title = Ui.tv(this, TextUtils.isEmpty(it.title) ? "未命名文件" : it.title, 14, Const.TEXT_PRIMARY);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(title);

        String statusText = statusText(it);
        int statusColor = Const.TEXT_SECONDARY;
        // Successful, running and failed rows get their own colors; pending, paused and any other
        // status keep the secondary text color.
        if (it.status == DownloadManager.STATUS_SUCCESSFUL) {
            statusColor = Const.SUCCESS;
        } else if (it.status == DownloadManager.STATUS_RUNNING) {
            statusColor = Const.PRIMARY;
        } else if (it.status == DownloadManager.STATUS_FAILED) {
            statusColor = Const.DANGER;
        }
        TextView status = Ui.tv(this, statusText, 12, statusColor);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLp.topMargin = Ui.dp(this, 4);
        texts.addView(status, statusLp);
        card.addView(texts);

        // 打开 hint for completed files.
        TextView openHint = Ui.tv(this, it.status == DownloadManager.STATUS_SUCCESSFUL ? "打开" : "", 12, Const.PRIMARY);
        openHint.setGravity(Gravity.CENTER);
        card.addView(openHint);

        // Every row is clickable; open() itself rejects rows that are not finished, showing a
        // toast instead.
        card.setOnClickListener(v -> open(it));
        Ui.clickable(card);
        return card;
    }

    private String statusText(Item it) {
        switch (it.status) {
            case DownloadManager.STATUS_RUNNING:
                if (it.total > 0) {
                    // Multiplying before dividing keeps whole-number precision: 512 of 2048 bytes
                    // gives 51200 / 2048 = 25, shown as 25%.
                    long pct = it.soFar * 100 / it.total;
                    return "下载中 " + pct + "%";
                }
                return "下载中";
            case DownloadManager.STATUS_SUCCESSFUL:
                return "已完成 100%";
            case DownloadManager.STATUS_FAILED:
                return "下载失败";
            case DownloadManager.STATUS_PENDING:
            case DownloadManager.STATUS_PAUSED:
            // Pending, paused and any unrecognized status share the waiting label.
            default:
                return "等待下载";
        }
    }

    /** Open a completed download with a matching viewer app. */
    private void open(Item it) {
        // A successful record with no local URI is treated the same as an unfinished one.
        if (it.status != DownloadManager.STATUS_SUCCESSFUL || TextUtils.isEmpty(it.uri)) {
            Ui.toast(this, "文件尚未下载完成");
            return;
        }
        try {
            String mime = mimeOf(it.uri);
            // When the URI's last segment has no usable extension, the record's title is tried;
            // for example a title ending in .pdf yields application/pdf.
            if ("*/*".equals(mime)) {
                mime = mimeOf(it.title);
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(it.uri), mime);
            // Lets the receiving app read the URI, which it may not otherwise have access to.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch (Exception e) {
            // Also covers the case where no installed app can handle the intent.
            Ui.toast(this, "无法打开该文件");
        }
    }

    /** Guess a MIME type from a file URI / title extension. */
    private String mimeOf(String uri) {
        try {
            // Used for both a URI and a plain title; a title without slashes parses to a single
            // path segment.
            String name = Uri.parse(uri).getLastPathSegment();
            if (name == null) {
                return "*/*";
            }
            int dot = name.lastIndexOf('.');
            // A name with no dot, or one ending in a dot such as "archive.", has no extension, so
            // the wildcard type is returned.
            if (dot < 0 || dot == name.length() - 1) {
                return "*/*";
            }
            // Lowercased because MimeTypeMap matches lowercase extensions, so "PDF" becomes "pdf".
            String ext = name.substring(dot + 1).toLowerCase();
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            return mime != null ? mime : "*/*";
        } catch (Exception e) {
            return "*/*";
        }
    }

    /** Remove every completed record (and its file) from the download list. */
    private void clearAll() {
        // Only successful records are collected; running, pending, paused and failed downloads
        // stay untouched.
        List<Long> ids = new ArrayList<>();
        for (Item it : items) {
            if (it.status == DownloadManager.STATUS_SUCCESSFUL) {
                ids.add(it.id);
            }
        }
        if (ids.isEmpty()) {
            Ui.toast(this, "没有可清除的记录");
            return;
        }
        if (dm == null) {
            return;
        }
        long[] arr = new long[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            arr[i] = ids.get(i);
        }
        try {
            // DownloadManager.remove deletes both the records and their downloaded files.
            dm.remove(arr);
            Ui.toast(this, "已清除下载记录");
        } catch (Exception e) {
            Ui.toast(this, "清除失败");
        }
        // Runs after either outcome, so the list reflects whatever the service now holds.
        load();
    }

    private static class Item {

        long id;

        String title;

        String uri;

        int status;

        long soFar;

        long total;
    }
}
