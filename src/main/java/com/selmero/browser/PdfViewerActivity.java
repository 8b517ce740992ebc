/*
 * Previews a remote PDF by loading the Google Docs viewer in a WebView, with the document URL
 * taken from the "url" extra. A header button downloads the same URL through DownloadManager.
 * Main-frame load errors show a banner and a toast suggesting download instead.
 */
package com.selmero.browser;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;

public class PdfViewerActivity extends BaseActivity {
    private WebView webView;
    private TextView errorTip;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = Ui.vbox(this);
        root.setBackgroundColor(Const.BG);
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        root.addView(Ui.header(this, "PDF 预览", "下载", v -> downloadPdf()));

        errorTip = Ui.tv(this, "在线预览失败，可点下载", 12, 0xFFB45309);
        errorTip.setBackgroundColor(0xFFFFF7E6);
        errorTip.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
        errorTip.setVisibility(View.GONE);
        root.addView(errorTip);

        webView = new WebView(this);
        // Height 0 with weight 1 makes the WebView fill the space below the header and banner.
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(webView);
        setContentView(root);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Only main-frame failures, or ones with no request, show the tip; failed
                // subresources are ignored.
                if (request == null || request.isForMainFrame()) {
                    showErrorTip();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps every navigation inside this WebView.
                return false;
            }
        });

        String url = extra("url");
        // An empty URL shows the tip and skips loading.
        if (url.isEmpty()) { showErrorTip(); return; }
        String encoded = url;
        // Encoding keeps the document URL's own query characters from mixing into the viewer's
        // query string; if encoding throws, the raw URL is used.
        try { encoded = URLEncoder.encode(url, "UTF-8"); } catch (Exception ignored) {}
        webView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + encoded);
    }

    private void showErrorTip() {
        if (errorTip != null) errorTip.setVisibility(View.VISIBLE);
        Ui.toast(this, "在线预览失败，可点下载");
    }

    private void downloadPdf() {
        String url = extra("url");
        if (url.isEmpty()) { Ui.toast(this, "下载地址为空"); return; }
        try {
            // The name comes from the last path segment, defaults to document.pdf, has other
            // characters replaced by underscores, and gains .pdf if missing. For example
            // "/files/report 2.PDF" gives "report_2.PDF", kept because the suffix check is
            // case-insensitive.
            String fileName = Uri.parse(url).getLastPathSegment();
            if (fileName == null || fileName.trim().isEmpty()) fileName = "document.pdf";
            fileName = fileName.replaceAll("[^A-Za-z0-9._-]", "_");
            if (!fileName.toLowerCase().endsWith(".pdf")) fileName += ".pdf";
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle(fileName);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(req);
            Ui.toast(this, "已开始下载到 Downloads");
        } catch (Exception e) { Ui.toast(this, "下载失败"); }
    }

    @Override
    protected void onDestroy() {
        // The WebView is released before super.onDestroy and its field is nulled; errorTip is
        // nulled too, which showErrorTip checks for.
        if (webView != null) { webView.removeAllViews(); webView.destroy(); webView = null; }
        super.onDestroy();
        errorTip = null;
    }
}
