/*
 * Shows a web page's text in a reader view. buildUi sets up a bar with a back button and title
 * above a scrolling body that holds a loading view, then fetch downloads the url from the intent.
 * extract reduces the HTML to plain text on the Http pool, and the result is posted back to the
 * main thread. There, show or showFail replaces the loading view.
 */
package com.selmero.browser;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 阅读模式：下载页面 HTML，粗去标签提取正文展示。
 */
public class ReadModeActivity extends BaseActivity {
    /**
     * Both values come from intent extras; title falls back to 阅读模式 when empty.
     */
    private String url = "", title = "";
    /**
     * Scroll content that show and showFail clear and refill.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = extra("url");
        title = extra("title");
        if (TextUtils.isEmpty(title)) title = "阅读模式";
        buildUi();
        fetch();
    }

    private void buildUi() {
        LinearLayout root = Ui.vbox(this);
        root.setBackgroundColor(Const.READER_BG);
        LinearLayout bar = Ui.hbox(this);
        bar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));
        bar.setBackgroundColor(Const.READER_BG);
        ImageView back = Ui.iconBtn(this, "back", 22, Const.READER_TEXT);
        back.setOnClickListener(v -> finish());
        Ui.add(bar, back);
        TextView titleView = Ui.tv(this, title, 16, Const.READER_TEXT, true);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the title take the rest of the bar after the back icon and
        // end in an ellipsis when too long.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleView.setLayoutParams(tp);
        Ui.pad(titleView, 0, 0, 16, 0);
        bar.addView(titleView);
        root.addView(bar);

        root.addView(Ui.divider(this));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.setVerticalScrollBarEnabled(false);
        // Zero height with weight 1 makes the scroll view fill all the space below the bar and
        // divider.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        root.addView(sv, sp);

        body = Ui.vbox(this);
        Ui.pad(body, 20, 12, 20, 24);
        sv.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(Ui.loading(this));
        setContentView(root);
    }

    private void fetch() {
        Http.get(url, new Http.Callback() {
            @Override public void onSuccess(final String html) {
                // Tag stripping runs on the pool thread; only the view update is posted back to
                // the main thread, and it is skipped if the activity is finishing.
                Http.runOnPool(() -> {
                    final String plain = extract(html);
                    Http.postMain(() -> { if (isFinishing()) return; show(plain); });
                });
            }
            @Override public void onError(String message) {
                if (isFinishing()) return;
                showFail(message);
            }
        });
    }

    private void show(String plain) {
        body.removeAllViews();
        // Text shorter than 10 characters counts as a failed extraction; showFail then also toasts
        // that same message.
        if (plain == null || plain.length() < 10) { showFail("正文提取失败"); return; }
        TextView t = Ui.tv(this, plain, 17, Const.READER_TEXT);
        t.setTextSize(17);
        t.setLineSpacing(0, 1.8f);
        body.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void showFail(String msg) {
        body.removeAllViews();
        body.addView(Ui.empty(this, "正文提取失败"));
        TextView open = Ui.primaryButton(this, "用浏览器打开");
        Ui.margin(open, 16, 8, 16, 0);
        // The fallback hands the original url to a browser.
        open.setOnClickListener(v -> Ui.openBrowser(this, url));
        body.addView(open);
        if (!TextUtils.isEmpty(msg)) Ui.toast(this, msg);
    }

    /**
     * 粗去标签提取正文：去 script/style/注释 → 块级标签换行 → 清余下标签与实体 → 折叠空白。
     */
    private static String extract(String html) {
        if (html == null) return "";
        String s = html;
        // (?is) makes each match case-insensitive and lets . cross line breaks; the lazy .*? ends
        // each removal at the first closing tag.
        s = s.replaceAll("(?is)<script[^>]*>.*?</script>", " ");
        s = s.replaceAll("(?is)<style[^>]*>.*?</style>", " ");
        s = s.replaceAll("(?is)<!--.*?-->", " ");
        // br and block tags become line breaks before all other tags are dropped, so paragraph
        // breaks survive. For example, <p>A&amp;lt;B</p> becomes a line break, A&amp;lt;B and
        // another line break. Decoding then gives A&lt;B, and trim removes the outer breaks.
        s = s.replaceAll("(?is)<br\\s*/?>", "\n");
        s = s.replaceAll("(?is)</?(p|div|li|ul|ol|h[1-6]|tr|td|section|article|blockquote)[^>]*>", "\n");
        s = s.replaceAll("<[^>]*>", "");
        // &amp; is decoded last, so an escaped entity such as &amp;lt; ends as the text &lt;
        // rather than <.
        s = s.replace("&nbsp;", " ").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
        // Whitespace other than newlines collapses to one space. Spaces touching a newline are
        // then dropped, and runs of three or more newlines shrink to a single blank line.
        s = s.replaceAll("[\\t\\x0B\\f\\r ]+", " ");
        s = s.replaceAll(" ?\n ?", "\n");
        s = s.replaceAll("\n{3,}", "\n\n");
        return s.trim();
    }
}
