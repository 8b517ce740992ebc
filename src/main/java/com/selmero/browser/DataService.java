/*
 * Stores the browser's local data as JSON strings under separate keys in one private
 * SharedPreferences file: bookmarks, history, favorites and their category names, check-ins,
 * custom navigation sites, video and novel progress, seen notices, reader and toggle settings, and
 * package records. All callers share one lazily created instance from get. Most updates read the
 * whole stored array or object, change it in memory, and write all of it back, each as one step
 * under the instance's lock. Parse and JSON-building errors are mostly swallowed, so a bad stored
 * value reads as empty or partial and a failed build leaves the old value in place.
 */
package com.selmero.browser;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local persistent storage for the Android browser. All data is stored as JSON in
 * app-private SharedPreferences. Methods are synchronized.
 */
public final class DataService {

    /**
     * The shared instance, created once by get and never replaced.
     */
    private static DataService instance;
    private final SharedPreferences prefs;

    private DataService(Context ctx) {
        // Taking the application context means the singleton does not keep a short-lived Activity
        // alive; every key below lives in this one private file.
        this.prefs = ctx.getApplicationContext().getSharedPreferences("browser_data_store", Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used; later calls ignore their argument. Locking on the
     * class stops two threads from each creating an instance.
     */
    public static synchronized DataService get(Context ctx) {
        if (instance == null) {
            instance = new DataService(ctx);
        }
        return instance;
    }

    // --- Bookmarks ---
    public synchronized List<Models.Bookmark> getBookmarks() {
        List<Models.Bookmark> list = new ArrayList<>();
        try {
            // A missing key parses as an empty array, giving an empty list. If element i is not an
            // object, the catch returns the entries already read, and the next write through this
            // class then stores only those.
            JSONArray arr = new JSONArray(prefs.getString(Const.BOOKMARK_KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Models.Bookmark b = new Models.Bookmark();
                b.id = Json.i(o, "id");
                b.name = Json.str(o, "name");
                b.url = Json.str(o, "url");
                b.category = Json.str(o, "category", "other");
                b.createTime = Json.l(o, "createTime");
                list.add(b);
            }
        } catch (Exception ignored) {
        }
        // The result is a fresh list each call, so changing it or its items stores nothing until a
        // save method is called.
        return list;
    }

    public synchronized void addBookmark(String name, String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        // This nested synchronized call is allowed because the lock is re-entrant, and it means
        // the read and the write below happen under one hold of the lock.
        List<Models.Bookmark> list = getBookmarks();
        for (Models.Bookmark b : list) {
            if (b.url.equals(url)) {
                return; // dedupe by url
            }
        }
        Models.Bookmark b = new Models.Bookmark();
        // New ids are one above the current highest. For ids 1, 2, 3, the new id is 4. If 3 is
        // removed first, the next bookmark gets 3 again.
        b.id = maxIdBookmark(list) + 1;
        // An empty or null name falls back to the url, so every stored bookmark has a non-empty
        // name.
        b.name = (name == null || name.isEmpty()) ? url : name;
        b.url = url;
        b.category = "other";
        b.createTime = System.currentTimeMillis();
        list.add(b);
        saveBookmarks(list);
    }

    /**
     * An id that matches nothing still rewrites the unchanged list.
     */
    public synchronized void removeBookmark(int id) {
        List<Models.Bookmark> list = getBookmarks();
        List<Models.Bookmark> next = new ArrayList<>();
        for (Models.Bookmark b : list) {
            if (b.id != id) {
                next.add(b);
            }
        }
        saveBookmarks(next);
    }

    public synchronized boolean isBookmarked(String url) {
        for (Models.Bookmark b : getBookmarks()) {
            if (b.url.equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This has no lock of its own and is only called from synchronized methods. If any put throws,
     * the catch skips the commit and the old stored array stays as it was.
     */
    private void saveBookmarks(List<Models.Bookmark> list) {
        JSONArray arr = new JSONArray();
        try {
            for (Models.Bookmark b : list) {
                JSONObject o = new JSONObject();
                o.put("id", b.id);
                o.put("name", b.name);
                o.put("url", b.url);
                o.put("category", b.category);
                o.put("createTime", b.createTime);
                arr.put(o);
            }
            // commit writes to disk before returning, so callers on the main thread wait for the
            // write; its boolean result is not checked.
            prefs.edit().putString(Const.BOOKMARK_KEY, arr.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns 0 for an empty list, so the first bookmark gets id 1.
     */
    private int maxIdBookmark(List<Models.Bookmark> list) {
        int max = 0;
        for (Models.Bookmark b : list) {
            max = Math.max(max, b.id);
        }
        return max;
    }

    // --- History (cap 200, stored oldest->newest) ---
    public synchronized List<Models.HistoryEntry> getHistory() {
        List<Models.HistoryEntry> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs.getString(Const.HISTORY_KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Models.HistoryEntry h = new Models.HistoryEntry();
                h.id = Json.i(o, "id");
                h.title = Json.str(o, "title");
                h.url = Json.str(o, "url");
                h.visitTime = Json.l(o, "visitTime");
                list.add(h);
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    public synchronized List<Models.HistoryEntry> getHistoryNewest() {
        List<Models.HistoryEntry> list = getHistory();
        // getHistory returns a fresh copy, so reversing it here leaves the stored oldest-to-newest
        // order untouched.
        Collections.reverse(list);
        return list;
    }

    public synchronized void addHistory(String title, String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        List<Models.HistoryEntry> list = getHistory();
        // The highest id is worked out before the branch but only used when a new entry is
        // appended.
        int max = 0;
        for (Models.HistoryEntry h : list) {
            max = Math.max(max, h.id);
        }
        // Only the newest entry is compared. Visiting A then A refreshes that one entry's time and
        // title, but A, B, A stores three entries.
        if (!list.isEmpty() && list.get(list.size() - 1).url.equals(url)) {
            list.get(list.size() - 1).visitTime = System.currentTimeMillis();
            if (title != null && !title.isEmpty()) {
                list.get(list.size() - 1).title = title;
            }
        } else {
            Models.HistoryEntry h = new Models.HistoryEntry();
            h.id = max + 1;
            h.title = (title == null || title.isEmpty()) ? url : title;
            h.url = url;
            h.visitTime = System.currentTimeMillis();
            list.add(h);
        }
        // Entries are trimmed from the front, where the oldest are, until the count is at most
        // Const.MAX_HISTORY_COUNT.
        while (list.size() > Const.MAX_HISTORY_COUNT) {
            list.remove(0);
        }
        JSONArray arr = new JSONArray();
        try {
            for (Models.HistoryEntry h : list) {
                JSONObject o = new JSONObject();
                o.put("id", h.id);
                o.put("title", h.title);
                o.put("url", h.url);
                o.put("visitTime", h.visitTime);
                arr.put(o);
            }
            prefs.edit().putString(Const.HISTORY_KEY, arr.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    public synchronized void clearHistory() {
        // This writes an empty array rather than removing the key, so reads still parse cleanly
        // and new history ids start again at 1.
        prefs.edit().putString(Const.HISTORY_KEY, "[]").commit();
    }

    // --- Favorites ---
    public synchronized List<Models.FavoriteItem> getFavorites() {
        List<Models.FavoriteItem> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs.getString(Const.FAVORITE_KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Models.FavoriteItem f = new Models.FavoriteItem();
                f.id = Json.i(o, "id");
                f.name = Json.str(o, "name");
                f.url = Json.str(o, "url");
                f.icon = Json.str(o, "icon");
                f.type = Json.str(o, "type", "site");
                f.time = Json.l(o, "time");
                f.category = Json.str(o, "category");
                list.add(f);
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    /**
     * The caller's object is changed in place: its id, time and name may be filled in before it is
     * stored.
     */
    public synchronized void addFavorite(Models.FavoriteItem item) {
        if (item == null) {
            return;
        }
        List<Models.FavoriteItem> list = getFavorites();
        // Duplicate checking runs only for a non-empty url, so several items with an empty url can
        // be stored side by side.
        if (!item.url.isEmpty()) {
            for (Models.FavoriteItem f : list) {
                if (f.url.equals(item.url)) {
                    return;
                }
            }
        }
        int max = 0;
        for (Models.FavoriteItem f : list) {
            max = Math.max(max, f.id);
        }
        // A positive id from the caller is kept as given and not checked against existing ids;
        // zero or a negative id gets the next free one, for example 6 when the highest is 5.
        item.id = item.id > 0 ? item.id : max + 1;
        // A time of zero or less means "not set" and is replaced with the current time.
        if (item.time <= 0) {
            item.time = System.currentTimeMillis();
        }
        if (item.name == null || item.name.isEmpty()) {
            item.name = item.url;
        }
        list.add(item);
        saveFavorites(list);
    }

    public synchronized void removeFavorite(int id) {
        List<Models.FavoriteItem> list = getFavorites();
        List<Models.FavoriteItem> next = new ArrayList<>();
        for (Models.FavoriteItem f : list) {
            if (f.id != id) {
                next.add(f);
            }
        }
        saveFavorites(next);
    }

    public synchronized boolean isFavorited(String url) {
        for (Models.FavoriteItem f : getFavorites()) {
            if (f.url.equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is public and replaces the whole stored favorites array with the given list, in that
     * order, so callers can reorder or edit items and save them.
     */
    public synchronized void saveFavorites(List<Models.FavoriteItem> list) {
        JSONArray arr = new JSONArray();
        try {
            for (Models.FavoriteItem f : list) {
                JSONObject o = new JSONObject();
                o.put("id", f.id);
                o.put("name", f.name);
                o.put("url", f.url);
                o.put("icon", f.icon);
                o.put("type", f.type);
                o.put("time", f.time);
                o.put("category", f.category);
                arr.put(o);
            }
            prefs.edit().putString(Const.FAVORITE_KEY, arr.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    public synchronized List<String> getFavoriteCategories() {
        List<String> list = new ArrayList<>();
        try {
            // Category names are kept under their own key, apart from each favorite's category
            // field; the methods below that change items never touch this list.
            JSONArray arr = new JSONArray(prefs.getString(Const.FAVORITE_CATEGORIES_KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.getString(i));
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    public synchronized void saveFavoriteCategories(List<String> categories) {
        JSONArray arr = new JSONArray();
        // There is no try here; the list is stored in its given order, duplicates included.
        for (String c : categories) arr.put(c);
        prefs.edit().putString(Const.FAVORITE_CATEGORIES_KEY, arr.toString()).commit();
    }

    /**
     * Every item with this id is changed; if none matches, the list is still rewritten unchanged.
     */
    public synchronized void updateFavoriteCategory(int id, String category) {
        List<Models.FavoriteItem> list = getFavorites();
        for (Models.FavoriteItem f : list) {
            if (f.id == id) f.category = category;
        }
        saveFavorites(list);
    }

    public synchronized void renameFavoriteCategory(String oldName, String newName) {
        List<Models.FavoriteItem> list = getFavorites();
        for (Models.FavoriteItem f : list) {
            // A null category is treated as "", so renaming from "" also moves items whose
            // category was null.
            String cat = f.category == null ? "" : f.category;
            if (cat.equals(oldName)) f.category = newName;
        }
        saveFavorites(list);
    }

    public synchronized void dropFavoriteCategory(String name) {
        // Only the items' category fields are cleared; the name stays in the separate category
        // list until saveFavoriteCategories is called without it.
        renameFavoriteCategory(name, "");
    }

    // --- Checkins ---
    public synchronized List<Models.CheckinItem> getCheckins() {
        List<Models.CheckinItem> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs.getString(Const.CHECKIN_KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Models.CheckinItem c = new Models.CheckinItem();
                c.id = Json.i(o, "id");
                c.name = Json.str(o, "name");
                c.url = Json.str(o, "url");
                c.time = Json.l(o, "time");
                list.add(c);
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    /**
     * Check-ins are deduplicated by url. Unlike addFavorite, the id is always set to max plus one,
     * overwriting any id the caller gave.
     */
    public synchronized void addCheckin(Models.CheckinItem item) {
        List<Models.CheckinItem> list = getCheckins();
        for (Models.CheckinItem c : list) {
            if (c.url.equals(item.url)) {
                return; // dedupe by url
            }
        }
        int max = 0;
        for (Models.CheckinItem c : list) {
            max = Math.max(max, c.id);
        }
        item.id = max + 1;
        if (item.time <= 0) {
            item.time = System.currentTimeMillis();
        }
        list.add(item);
        JSONArray arr = new JSONArray();
        try {
            for (Models.CheckinItem c : list) {
                JSONObject o = new JSONObject();
                o.put("id", c.id);
                o.put("name", c.name);
                o.put("url", c.url);
                o.put("time", c.time);
                arr.put(o);
            }
            prefs.edit().putString(Const.CHECKIN_KEY, arr.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * This builds its own copy of the same four-field layout as addCheckin, so a new CheckinItem
     * field has to be added in both places and in getCheckins.
     */
    public synchronized void removeCheckin(int id) {
        List<Models.CheckinItem> list = getCheckins();
        List<Models.CheckinItem> next = new ArrayList<>();
        for (Models.CheckinItem c : list) {
            if (c.id != id) {
                next.add(c);
            }
        }
        JSONArray arr = new JSONArray();
        try {
            for (Models.CheckinItem c : next) {
                JSONObject o = new JSONObject();
                o.put("id", c.id);
                o.put("name", c.name);
                o.put("url", c.url);
                o.put("time", c.time);
                arr.put(o);
            }
            prefs.edit().putString(Const.CHECKIN_KEY, arr.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    // --- Custom nav ---
    public synchronized List<Models.SiteItem> getCustomNavSites() {
        List<Models.SiteItem> list = new ArrayList<>();
        try {
            // The default here is "" rather than "[]", so a key that was never saved returns an
            // empty list without parsing.
            String raw = prefs.getString(Const.CUSTOM_NAV_KEY, "");
            if (raw == null || raw.isEmpty()) {
                return list;
            }
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Models.SiteItem s = new Models.SiteItem();
                s.name = Json.str(o, "name");
                s.url = Json.str(o, "url");
                s.icon = Json.str(o, "icon");
                list.add(s);
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    public synchronized void saveCustomNavSites(List<Models.SiteItem> sites) {
        JSONArray arr = new JSONArray();
        for (Models.SiteItem s : sites) {
            // Each item has its own try, so one item that fails to build is left out while the
            // rest are still saved, unlike saveBookmarks, where one failure skips the whole write.
            try {
                JSONObject o = new JSONObject();
                o.put("name", s.name);
                o.put("url", s.url);
                o.put("icon", s.icon);
                arr.put(o);
            } catch (Exception ignored) {
            }
        }
        prefs.edit().putString(Const.CUSTOM_NAV_KEY, arr.toString()).commit();
    }

    // --- Video playback progress ---
    public synchronized int getPlaybackProgress(String url) {
        if (url == null || url.isEmpty()) {
            return 0;
        }
        try {
            // All positions share one JSON object that maps each url to a position in
            // milliseconds.
            JSONObject o = new JSONObject(prefs.getString(Const.PLAYBACK_KEY, "{}"));
            // A url with no stored entry returns 0.
            return o.optInt(url, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public synchronized void savePlaybackProgress(String url, int positionMs) {
        if (url == null || url.isEmpty()) {
            return;
        }
        try {
            JSONObject o = new JSONObject(prefs.getString(Const.PLAYBACK_KEY, "{}"));
            // A negative position is stored as 0. Entries are keyed by full url and are only removed
            // by clearPlaybackProgress or clearAll.
            o.put(url, Math.max(0, positionMs));
            prefs.edit().putString(Const.PLAYBACK_KEY, o.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    public synchronized void clearPlaybackProgress(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        try {
            JSONObject o = new JSONObject(prefs.getString(Const.PLAYBACK_KEY, "{}"));
            // Removing a key that is not there does nothing, but the object is still written back.
            o.remove(url);
            prefs.edit().putString(Const.PLAYBACK_KEY, o.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    // --- Novel reading progress ---
    public synchronized int getNovelProgress(int novelId) {
        try {
            JSONObject o = new JSONObject(prefs.getString(Const.NOVEL_PROGRESS_KEY, "{}"));
            // Keys are the decimal text of the id, so novel 42 is stored under "42"; an unknown
            // novel returns 0.
            return o.optInt(String.valueOf(novelId), 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public synchronized void saveNovelProgress(int novelId, int chapterNo) {
        try {
            JSONObject o = new JSONObject(prefs.getString(Const.NOVEL_PROGRESS_KEY, "{}"));
            // Saving overwrites the earlier chapter for this novel; entries build up until
            // clearAll is called.
            o.put(String.valueOf(novelId), chapterNo);
            prefs.edit().putString(Const.NOVEL_PROGRESS_KEY, o.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    // --- Notice seen ---
    public synchronized List<String> getNoticeSeen() {
        List<String> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs.getString(Const.NOTICE_SEEN_KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.getString(i));
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    public synchronized void saveNoticeSeen(List<String> ids) {
        // New ids are merged into the stored list in arrival order. Duplicates within the argument
        // are also dropped, because contains checks the list as it grows.
        List<String> merged = getNoticeSeen();
        for (String id : ids) {
            if (!merged.contains(id)) {
                merged.add(id);
            }
        }
        // At most 50 ids are kept, dropping the oldest first. With 48 stored and 5 new distinct
        // ids, the list reaches 53 and the first 3 are removed.
        while (merged.size() > 50) {
            merged.remove(0);
        }
        JSONArray arr = new JSONArray();
        for (String id : merged) arr.put(id);
        prefs.edit().putString(Const.NOTICE_SEEN_KEY, arr.toString()).commit();
    }

    // --- Reader pref ---
    public synchronized String getReaderPref() {
        // The value is returned as raw text and the caller parses it; "" means nothing has been
        // saved.
        return prefs.getString(Const.READER_PREF_KEY, "");
    }

    public synchronized void saveReaderPref(String json) {
        prefs.edit().putString(Const.READER_PREF_KEY, json == null ? "" : json).commit();
    }

    // --- Toggles (settings storage) ---
    public synchronized boolean getToggle(String key, boolean defaultValue) {
        try {
            JSONObject o = new JSONObject(prefs.getString(Const.SETTINGS_KEY, "{}"));
            // has is checked first so that a stored false returns false instead of the default.
            return o.has(key) ? o.optBoolean(key) : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public synchronized void setToggle(String key, boolean value) {
        try {
            // Every toggle lives in one object under SETTINGS_KEY, so each set reads and rewrites
            // all of them.
            JSONObject o = new JSONObject(prefs.getString(Const.SETTINGS_KEY, "{}"));
            o.put(key, value);
            prefs.edit().putString(Const.SETTINGS_KEY, o.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    // --- Packages (most-recent first, cap 50) ---
    public synchronized List<Models.PackageRecord> getPackages() {
        List<Models.PackageRecord> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs.getString(Const.PACKAGE_KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Models.PackageRecord p = new Models.PackageRecord();
                p.no = Json.str(o, "no");
                p.code = Json.str(o, "code");
                p.company = Json.str(o, "company");
                p.stateText = Json.str(o, "stateText");
                p.lastContext = Json.str(o, "lastContext");
                p.time = Json.l(o, "time");
                list.add(p);
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    public synchronized void savePackage(Models.PackageRecord record) {
        List<Models.PackageRecord> list = getPackages();
        List<Models.PackageRecord> next = new ArrayList<>();
        // The saved record goes first and any older record with the same number is dropped, so
        // saving again moves a package to the front. With stored [B, A], saving A gives [A, B].
        next.add(record);
        for (Models.PackageRecord p : list) {
            if (!p.no.equals(record.no)) {
                next.add(p);
            }
        }
        // Trimming from the end drops the oldest records once there are more than 50.
        while (next.size() > 50) {
            next.remove(next.size() - 1);
        }
        JSONArray arr = new JSONArray();
        for (Models.PackageRecord p : next) {
            try {
                JSONObject o = new JSONObject();
                o.put("no", p.no);
                o.put("code", p.code);
                o.put("company", p.company);
                o.put("stateText", p.stateText);
                o.put("lastContext", p.lastContext);
                o.put("time", p.time);
                arr.put(o);
            } catch (Exception ignored) {
            }
        }
        prefs.edit().putString(Const.PACKAGE_KEY, arr.toString()).commit();
    }

    /**
     * Removal keeps the order of the remaining records and needs no cap, since the list can only
     * shrink.
     */
    public synchronized void removePackage(String no) {
        List<Models.PackageRecord> list = getPackages();
        List<Models.PackageRecord> next = new ArrayList<>();
        for (Models.PackageRecord p : list) {
            if (!p.no.equals(no)) {
                next.add(p);
            }
        }
        JSONArray arr = new JSONArray();
        for (Models.PackageRecord p : next) {
            try {
                JSONObject o = new JSONObject();
                o.put("no", p.no);
                o.put("code", p.code);
                o.put("company", p.company);
                o.put("stateText", p.stateText);
                o.put("lastContext", p.lastContext);
                o.put("time", p.time);
                arr.put(o);
            } catch (Exception ignored) {
            }
        }
        prefs.edit().putString(Const.PACKAGE_KEY, arr.toString()).commit();
    }

    public synchronized void clearAll() {
        // This empties every key in this preferences file, including categories, progress, toggles
        // and reader settings. The singleton stays usable, and each read then returns its empty
        // default.
        prefs.edit().clear().commit();
    }
}
