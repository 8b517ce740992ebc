package com.selmero.browser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the backups that BackupActivity exports, read-only, as content:// addresses, so that the
 * app picked in the share sheet can open one through the read grant that the share gives it.
 */
public class BackupProvider extends ContentProvider {
    static final String AUTHORITY = "com.selmero.browser.backup";

    @Override public boolean onCreate() { return true; }

    /** Only the address's last segment names the file, so it stays inside the export folder. */
    private File fileOf(Uri uri) {
        return new File(getContext().getExternalFilesDir(null), new File(String.valueOf(uri.getLastPathSegment())).getName());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = fileOf(uri);
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[]{file.getName(), file.length()});
        return c;
    }

    @Override public String getType(Uri uri) { return "application/json"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
