package com.selmero.browser;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 浏览器：智能地址栏 / 地址栏下方常用网站一排 / 菜单
 * （收藏、书签、分享、复制、阅读模式、视频嗅探、刷新等）/ 广告过滤 / 图片点击预览 / 下载。
 */
public class BrowserActivity extends BaseActivity {

    /**
     * Top-level container: the shell column is its first child, and full-screen video and the
     * error view are added above it so they cover the page.
     */
    private FrameLayout root;
    private LinearLayout toolbar;
    private EditText addr;
    private ProgressBar progress;
    private WebView web;
    private LinearLayout siteBar;
    /**
     * Built lazily by showError and null until the first failure of the shown page, so every use
     * checks for null.
     */
    private LinearLayout errorView;
    /**
     * Non-null only while a page's full-screen view is shown; back handling and onShowCustomView
     * test this to know whether full-screen mode is active.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customCallback;

    /**
     * Set by loadNewUrl, onPageStarted, onPageFinished and onReceivedTitle, and read by the menu,
     * favorites, sharing and video titles; both are empty until the first load.
     */
    private String currentUrl = "", currentTitle = "";
    /**
     * Read once in onCreate, so a changed toggle takes effect only when the activity is created
     * again.
     */
    private boolean adBlock = true;

    /**
     * Parallel lists: parseSites adds to both in the same step, so index i in each describes the
     * same chip.
     */
    private final List<String> siteNames = new ArrayList<>();
    private final List<String> siteUrls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before buildUi installs the request interceptors that consult this flag.
        adBlock = data.getToggle(Const.TOGGLE_AD_BLOCK, true);

        // buildUi must run first because parseSites fills siteBar, which buildUi creates.
        buildUi();
        parseSites();

        String url = extra("url");
        // An empty url extra falls back to a fixed start page.
        if (url.isEmpty()) url = "https://home.example";
        loadNewUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back leaves full-screen video first, then steps back through WebView history, and only
        // then finishes the activity.
        if (customView != null) { exitFullscreen(); return; }
        if (web != null && web.canGoBack()) { web.goBack(); return; }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        web.destroy();
        super.onDestroy();
    }

    // ================= UI =================
    private void buildUi() {
        root = new FrameLayout(this);

        // The shell stacks toolbar, progress bar, site row and WebView top to bottom.
        LinearLayout shell = Ui.vbox(this);
        shell.setBackgroundColor(Const.BG);
        shell.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(shell);

        // 顶部工具栏
        toolbar = Ui.hbox(this);
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));
        Ui.pad(toolbar, 4, 0, 4, 0);

        ImageView back = Ui.iconBtn(this, "back", 20, Const.TEXT_PRIMARY);
        back.setOnClickListener(v -> onBackPressed());
        toolbar.addView(back);

        LinearLayout capsule = Ui.hbox(this);
        capsule.setBackground(Ui.round(Const.INPUT_BG, 999, this));
        // Width 0 with weight 1 lets the capsule take all width left between the back and more
        // buttons.
        capsule.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(this, 36), 1));
        Ui.pad(capsule, 12, 0, 8, 0);

        addr = new EditText(this);
        addr.setSingleLine(true);
        addr.setBackground(null);
        addr.setTextSize(13);
        addr.setTextColor(Const.TEXT_PRIMARY);
        addr.setHintTextColor(Const.TEXT_PLACEHOLDER);
        addr.setHint("搜索或输入网址");
        addr.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        addr.setImeOptions(EditorInfo.IME_ACTION_GO);
        addr.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        addr.setLayoutParams(ap);
        addr.setOnEditorActionListener((v, actionId, event) -> {
            String text = addr.getText().toString().trim();
            if (text.isEmpty()) return true;
            String target;
            if (Const.isUrl(text)) {
                target = text.matches("(?i)^https?://.*") ? text : "https://" + text;
            } else {
                target = Const.DEFAULT_SEARCH_URL.replace("{query}", encode(text));
            }
            loadNewUrl(target);
            return true;
        });
        capsule.addView(addr);

        ImageView reload = Ui.iconBtn(this, "refresh", 18, Const.TEXT_SECONDARY);
        reload.setOnClickListener(v -> { if (web != null) web.reload(); });
        capsule.addView(reload);
        toolbar.addView(capsule);

        ImageView more = Ui.iconBtn(this, "more", 20, Const.TEXT_PRIMARY);
        more.setOnClickListener(v -> showMenu());
        toolbar.addView(more);
        shell.addView(toolbar);

        // 加载进度
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(false);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(Const.PRIMARY));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(Const.DIVIDER));
        progress.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 2)));
        progress.setVisibility(View.GONE);
        shell.addView(progress);

        // 常用网址一排（来自 "sites" 参数）
        siteBar = Ui.hbox(this);
        siteBar.setBackgroundColor(Color.WHITE);
        siteBar.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        // Stays hidden unless parseSites finds at least one site.
        siteBar.setVisibility(View.GONE);
        shell.addView(siteBar);

        // WebView
        web = new WebView(this);
        // Height 0 with weight 1 makes the WebView fill the height left below the fixed-height
        // rows.
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        shell.addView(web, wp);
        setupWeb();

        setContentView(root);
    }

    private void setupWeb() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUserAgentString(Const.MOBILE_UA);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setDatabaseEnabled(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        web.setWebViewClient(new WebViewClient() {
            // Both overloads forward to handleUrl so old and new WebView versions route navigation
            // the same way; returning true stops the WebView from loading the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Blocked requests get an empty text/plain body, so the resource resolves to
                // nothing instead of a network error; every other request takes the default path.
                if (adBlock && Const.isAdRequest(request.getUrl().toString())) {
                    return new WebResourceResponse("text/plain", "utf-8",
                            new ByteArrayInputStream(new byte[0]));
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Updating here, not only in loadNewUrl, keeps currentUrl right for redirects and
                // links clicked inside the page.
                currentUrl = url;
                addr.setText(url);
                progress.setVisibility(View.VISIBLE);
                if (errorView != null) errorView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                // Falls back to the URL when the page has no title. about: pages are kept out of
                // history. The image-tap script is injected after every finished load and guards
                // itself against running twice on a page.
                currentTitle = view.getTitle() == null ? url : view.getTitle();
                addr.setText(url);
                if (!url.startsWith("about:")) data.addHistory(currentTitle, url);
                injectImageTap();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only a failure of the URL the WebView is showing brings up the error overlay;
                // failed sub-resources whose URL differs are ignored.
                if (failingUrl != null && failingUrl.equals(view.getUrl())) showError();
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                // The bar disappears once progress reaches 100.
                progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (!TextUtils.isEmpty(title)) currentTitle = title;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second full-screen request while one is already shown is refused by telling
                // its callback at once that it is hidden.
                if (customView != null) { callback.onCustomViewHidden(); return; }
                customView = view; customCallback = callback;
                toolbar.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                siteBar.setVisibility(View.GONE);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                view.setBackgroundColor(Color.BLACK);
                // The page's view goes into root above the shell at full size, with the toolbar,
                // progress bar and site row hidden and the screen kept on.
                root.addView(view, lp);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Ui.statusBar(BrowserActivity.this, Color.BLACK, false);
            }

            @Override
            public void onHideCustomView() { exitFullscreen(); }
        });

        // Each download the page starts is passed to download with its URL, content disposition
        // and MIME type; the user agent and length are not used.
        web.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                download(url, contentDisposition, mimetype));
    }

    private void exitFullscreen() {
        // Returns at once when not in full-screen mode, so both the back key and onHideCustomView
        // can call it.
        if (customView == null) return;
        root.removeView(customView);
        customView = null;
        if (customCallback != null) customCallback.onCustomViewHidden();
        customCallback = null;
        toolbar.setVisibility(View.VISIBLE);
        // The site row comes back only when sites exist, the same rule parseSites uses.
        if (!siteNames.isEmpty()) siteBar.setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Ui.statusBar(this, Color.WHITE, true);
    }

    /** 处理 shouldOverrideUrlLoading，返回 true 表示拦截。 */
    private boolean handleUrl(String url) {
        if (TextUtils.isEmpty(url)) return true;
        // 自定义协议（注入的 JS 触发）
        if (url.startsWith("strolla://image")) { openImagePreview(url); return true; }
        if (url.startsWith("strolla://video")) { openSniffedVideo(url); return true; }

        // With ad blocking on, URLs that Const.isAdRequest matches or that contain "/ads/" are
        // cancelled outright.
        if (adBlock && Const.isAdRequest(url)) return true;
        if (adBlock && url.contains("/ads/")) return true;

        // intent / 外部 App 协议
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                }
                if (intent != null && intent.getPackage() != null) { startActivity(intent); return true; }
                if (url.startsWith("intent://")) { startActivity(intent); return true; }
            } catch (Exception ignored) {}
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
            return true;
        }
        // 内置 PDF
        if (String.valueOf(Uri.parse(url).getPath()).toLowerCase().endsWith(".pdf")) {
            startActivity(new Intent(this, PdfViewerActivity.class).putExtra("url", url));
            return true;
        }
        // 视频直链 → 直接用播放器播
        if (Const.isVideoUrl(url)) { Ui.openVideo(this, url, currentTitle); return true; }
        return false;
    }

    private void openImagePreview(String url) {
        String img = Uri.decode(url.substring(url.indexOf("url=") + 4));
        Intent i = new Intent(this, ImagePreviewActivity.class);
        i.putExtra("url", img);
        startActivity(i);
    }

    private void openSniffedVideo(String url) {
        String u = Uri.decode(url.substring(url.indexOf("url=") + 4));
        // A callback with an empty url value is ignored.
        if (u.isEmpty()) return;
        Ui.openVideo(this, u, currentTitle);
    }

    /** 注入 JS：拦截 img 单击，把图片地址抛给 shouldOverrideUrlLoading。 */
    private void injectImageTap() {
        String js = "(function(){if(window.__strollaImgTap)return;window.__strollaImgTap=1;" +
                "document.addEventListener('click',function(e){var t=e.target;" +
                "if(t&&t.tagName&&t.tagName.toLowerCase()==='img'&&t.src){e.preventDefault();" +
                "location.href='strolla://image?url='+encodeURIComponent(t.src);}},true);})();";
        try { web.evaluateJavascript(js, null); } catch (Exception ignored) {}
    }

    // ================= 行为 =================
    public void loadNewUrl(String url) {
        // Empty URLs are ignored. currentUrl is set before loading so the menu works before
        // onPageStarted fires, and focus and keyboard are dropped so the page is visible.
        if (TextUtils.isEmpty(url)) return;
        currentUrl = url;
        if (errorView != null) errorView.setVisibility(View.GONE);
        web.loadUrl(url);
        addr.clearFocus();
        hideKeyboard();
    }

    private String encode(String s) {
        // URLEncoder writes spaces as "+", which is switched to %20: "a b&c" becomes "a%20b%26c".
        // If encoding throws, the raw text is returned.
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
        catch (Exception e) { return s; }
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(addr.getWindowToken(), 0);
        } catch (Exception ignored) {}
    }

    private void showError() {
        // Built once and reused. The 50dp top margin equals the 48dp toolbar plus the 2dp progress
        // bar, leaving the toolbar usable above the overlay. Its button hides the overlay and
        // reloads.
        if (errorView == null) {
            errorView = Ui.vbox(this);
            errorView.setBackgroundColor(Const.BG);
            errorView.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.topMargin = Ui.dp(this, 50);
            errorView.setLayoutParams(lp);
            TextView tip = Ui.tv(this, "页面加载失败，请检查网络", 14, Const.TEXT_SECONDARY);
            errorView.addView(tip);
            TextView btn = Ui.primaryButton(this, "重新加载");
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(Ui.dp(this, 140), Ui.dp(this, 40));
            bp.topMargin = Ui.dp(this, 16);
            btn.setLayoutParams(bp);
            btn.setOnClickListener(v -> { errorView.setVisibility(View.GONE); web.reload(); });
            errorView.addView(btn);
            root.addView(errorView);
        }
        errorView.setVisibility(View.VISIBLE);
    }

    private void parseSites() {
        // Expects a JSON array of objects with name and url. Entries that are not objects are
        // skipped, and a parse error stops reading but keeps the entries already added.
        String json = extra("sites");
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                siteNames.add(Json.str(o, "name"));
                siteUrls.add(Json.str(o, "url"));
            }
        } catch (Exception ignored) {}
        // With no sites, the row keeps its hidden state from buildUi.
        if (siteNames.isEmpty()) return;
        siteBar.removeAllViews();
        for (int i = 0; i < siteNames.size(); i++) {
            // Copied into a final local so each chip's listener loads its own entry; the first
            // chip gets true for its third argument.
            final String url = siteUrls.get(i);
            TextView chip = Ui.chip(this, siteNames.get(i), i == 0);
            Ui.margin(chip, 0, 0, 8, 0);
            chip.setOnClickListener(v -> loadNewUrl(url));
            siteBar.addView(chip);
        }
        siteBar.setVisibility(View.VISIBLE);
    }

    // ================= 三点菜单 =================
    private void showMenu() {
        List<String> items = new ArrayList<>();
        // Favorite and bookmark states are read when the menu opens and passed to onMenu, so the
        // action matches the label the user saw. The order of items must match the case numbers in
        // onMenu, 0 to 8.
        boolean fav = data.isFavorited(currentUrl);
        boolean bm = data.isBookmarked(currentUrl);
        items.add(fav ? "取消收藏" : "收藏本站");
        items.add(bm ? "取消书签" : "添加书签");
        items.add("分享链接");
        items.add("复制链接");
        items.add("阅读模式");
        items.add("视频嗅探");
        items.add("刷新页面");
        items.add("用系统浏览器打开");
        items.add("清除缓存");
        String[] arr = items.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle(Ui.cut(currentTitle.isEmpty() ? currentUrl : currentTitle, 24))
                .setItems(arr, (d, which) -> onMenu(which, fav, bm))
                .setNegativeButton("取消", null)
                .show();
    }

    private void onMenu(int which, boolean fav, boolean bm) {
        switch (which) {
            case 0:
                if (fav) {
                    // Every favorite whose URL equals the current one is removed, so duplicates go
                    // together.
                    for (Models.FavoriteItem f : data.getFavorites()) if (f.url.equals(currentUrl)) data.removeFavorite(f.id);
                    Ui.toast(this, "已取消收藏");
                } else {
                    Models.FavoriteItem f = new Models.FavoriteItem();
                    // A new favorite is named by the page title, or by the host of the URL when
                    // the title is empty.
                    f.name = currentTitle.isEmpty() ? Const.hostOf(currentUrl) : currentTitle;
                    f.url = currentUrl; f.icon = Const.faviconOf(currentUrl); f.type = "site";
                    data.addFavorite(f);
                    Ui.toast(this, "已收藏");
                }
                break;
            case 1:
                if (bm) {
                    for (Models.Bookmark b : data.getBookmarks()) if (b.url.equals(currentUrl)) data.removeBookmark(b.id);
                    Ui.toast(this, "已取消书签");
                } else {
                    // Bookmarks use the same title-or-host rule as favorites.
                    data.addBookmark(currentTitle.isEmpty() ? Const.hostOf(currentUrl) : currentTitle, currentUrl);
                    Ui.toast(this, "已添加书签");
                }
                break;
            case 2: {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, currentUrl);
                startActivity(Intent.createChooser(i, "分享链接"));
                break;
            }
            case 3: {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("url", currentUrl));
                Ui.toast(this, "链接已复制");
                break;
            }
            case 4:
                startActivity(new Intent(this, ReadModeActivity.class)
                        .putExtra("url", currentUrl).putExtra("title", currentTitle));
                break;
            case 5:
                sniffVideo();
                break;
            case 6:
                web.reload();
                break;
            case 7:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl)));
                break;
            case 8:
                // Passing true also clears the WebView's cached files on disk, not only its memory
                // cache.
                web.clearCache(true);
                Ui.toast(this, "缓存已清除");
                break;
        }
    }

    private void sniffVideo() {
        Ui.toast(this, "正在查找视频…");
        // The script collects each video's src, or its first source child's src, then every link
        // whose href ends in .m3u8 or .mp4 (optionally before a query), and returns at most five
        // joined by "|".
        String js = "(function(){var out=[];var vids=document.querySelectorAll('video');" +
                "for(var i=0;i<vids.length;i++){var s=vids[i].src;" +
                "if(!s){var src=vids[i].querySelector('source');if(src)s=src.src;}if(s)out.push(s);}" +
                "var links=document.querySelectorAll('a[href]');" +
                "for(var j=0;j<links.length;j++){var h=links[j].href;" +
                "if(/\\.(m3u8|mp4)(\\?|$)/i.test(h))out.push(h);}" +
                "return out.slice(0,5).join('|');})();";
        web.evaluateJavascript(js, value -> {
            // The result arrives JSON-encoded, so a string comes wrapped in double quotes; an
            // empty join arrives as two quote characters, and anything shorter than 4 characters
            // counts as no video.
            if (value == null || value.equals("null") || value.length() < 4) {
                Ui.toast(this, "本页没有找到可播放的视频"); return;
            }
            String[] parts = value.substring(1, value.length() - 1).replace("\\u003C", "<").split("\\|");
            if (parts.length == 0 || parts[0].isEmpty()) { Ui.toast(this, "本页没有找到可播放的视频"); return; }
            if (parts.length == 1) { Ui.openVideo(this, parts[0], currentTitle); return; }
            new AlertDialog.Builder(this).setTitle("发现视频")
                    .setItems(parts, (d, i) -> Ui.openVideo(this, parts[i], currentTitle)).show();
        });
    }

    private void download(String url, String disposition, String mimetype) {
        try {
            // The file name is derived from the URL, content disposition and MIME type, and the
            // file goes to the public Downloads folder under that name. A notification shows
            // during and after the download. Any exception on the way shows a failure toast.
            String name = URLUtil.guessFileName(url, disposition, mimetype);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setMimeType(mimetype);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            req.setTitle(name);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (dm != null) dm.enqueue(req);
            Ui.toast(this, "开始下载：" + name);
        } catch (Exception e) { Ui.toast(this, "下载失败"); }
    }
}
