/*
 * Shows one novel chapter fetched through NovelApi and lets the reader page, change the font size
 * and theme, copy the text, and listen to it. loadChapter fetches a chapter, stores its neighbour
 * numbers, saves reading progress and calls renderChapter, which rebuilds textBox. Listening
 * splits the content into chunks and plays them in order. It first uses the device TextToSpeech
 * engine, and switches to downloaded audio clips played by MediaPlayer if the engine cannot start
 * or lacks Chinese. After the last chunk the next chapter loads with speaking on. The shared
 * counter onlineSeq is bumped by every stop and every new clip, so late download or player
 * callbacks carrying an older value are ignored.
 */
package com.selmero.browser;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class NovelReaderActivity extends BaseActivity {
    /**
     * prevNo and nextNo come from the loaded chapter; a value of 0 or less means there is no such
     * chapter, and gotoChapter ignores it.
     */
    private int novelId; private int chapterNo; private int prevNo; private int nextNo; private String novelName = ""; private Models.NovelChapter chapter;
    private LinearLayout root, header, textBox, toolbar, toolsRow; private ScrollView scroll; private TextView titleView, chapterTitleView, nightBtn, progressText;
    /**
     * loading blocks a second fetch while one is in flight; toolbarShown is flipped by a tap in
     * the middle third of the page.
     */
    private ProgressBar progressBar; private int fontSize = DEFAULT_FONT; private boolean night = false, toolbarShown = true, loading = false;
    /**
     * ttsReady becomes true only after onTtsInit has set Chinese successfully; ttsPlaying is the
     * listening state for both the device engine and online playback.
     */
    private String error = ""; private TextToSpeech tts; private boolean ttsReady = false, ttsPlaying = false;
    /**
     * speedIndex indexes SPEEDS, SPEED_LABELS and ONLINE_SPD alike, so all three arrays must keep
     * the same length; it starts at 1, which is 1.0x.
     */
    private final List<String> chunks = new ArrayList<String>(); private int chunkIndex = 0; private int speedIndex = 1;
    /**
     * voices holds only the engine's Chinese-language voices; voiceIndex wraps around that list.
     */
    private final List<Voice> voices = new ArrayList<Voice>(); private int voiceIndex = 0;
    private static final float[] SPEEDS = new float[]{0.8f, 1.0f, 1.2f, 1.5f};
    private static final String[] SPEED_LABELS = new String[]{"0.8x", "1.0x", "1.2x", "1.5x"};
    /**
     * Font sizes step by 2 from 14 to 26, which gives seven sizes; 18 is used when no valid saved
     * size exists.
     */
    private static final int MIN_FONT = 14, MAX_FONT = 26, FONT_STEP = 2, DEFAULT_FONT = 18;
    /**
     * Nothing in this class clears onlineMode once it is set, so later listening goes straight to
     * online clips; online chunks are 150 characters against 600 for the device engine.
     */
    private boolean onlineMode = false; private int onlineSeq = 0; private MediaPlayer onlinePlayer; private static final int[] ONLINE_SPD = new int[]{3, 5, 7, 9}; private static final int ONLINE_CHUNK = 150;

    @Override protected void onCreate(Bundle b) {
        // loadPref must run before buildUi because the theme colours and fontSize are read while
        // the views are built; autoPlay makes listening start as soon as the chapter arrives.
        super.onCreate(b); novelId = extraInt("id"); chapterNo = extraInt("no"); if (chapterNo <= 0) chapterNo = 1; novelName = extra("title"); boolean autoPlay = getIntent().getBooleanExtra("autoPlay", false); loadPref(); buildUi(); loadChapter(chapterNo, autoPlay);
    }

    private void buildUi() {
        root = Ui.vbox(this); root.setBackgroundColor(readerBg()); header = Ui.hbox(this); LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 52)); header.setLayoutParams(hp); Ui.pad(header, 4, 0, 12, 0);
        ImageView back = Ui.iconBtn(this, "back", 22, readerSubColor()); back.setOnClickListener(v -> finish()); header.addView(back);
        LinearLayout titles = Ui.vbox(this); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); tp.leftMargin = Ui.dp(this, 4); titles.setLayoutParams(tp);
        titleView = Ui.tv(this, novelName, 12, readerSubColor()); titleView.setSingleLine(true); titleView.setEllipsize(TextUtils.TruncateAt.END); titles.addView(titleView);
        // Shows a placeholder chapter label until renderChapter replaces it with the real title.
        chapterTitleView = Ui.tv(this, "第" + chapterNo + "章", 14, readerTextColor(), true); chapterTitleView.setSingleLine(true); chapterTitleView.setEllipsize(TextUtils.TruncateAt.END); Ui.margin(chapterTitleView, 0, 2, 0, 0); titles.addView(chapterTitleView); header.addView(titles);
        nightBtn = Ui.tv(this, night ? "白天" : "夜间", 12, readerSubColor()); nightBtn.setBackground(Ui.round(toolBg(), 999, this)); nightBtn.setPadding(Ui.dp(this, 10), Ui.dp(this, 5), Ui.dp(this, 10), Ui.dp(this, 5)); nightBtn.setOnClickListener(v -> toggleNight()); Ui.clickable(nightBtn); header.addView(nightBtn);
        root.addView(header);
        // The zero height with weight 1 makes the scroll area fill the space between the header
        // and the bottom toolbar.
        scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false); scroll.setBackgroundColor(readerBg()); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        textBox = Ui.vbox(this); Ui.pad(textBox, 22, 20, 22, 28); scroll.addView(textBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        attachTapZones(); attachProgress();
        toolbar = buildToolbar(); root.addView(toolbar); setContentView(root); Ui.statusBar(this, readerBg(), !night);
    }

    private LinearLayout buildToolbar() {
        LinearLayout bar = Ui.vbox(this); bar.setBackgroundColor(toolbarBg());
        progressText = Ui.tv(this, "第" + chapterNo + "章 · 已读 0%", 11, readerSubColor()); Ui.pad(progressText, 20, 10, 20, 0); bar.addView(progressText);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progressBar.setMax(100); progressBar.setProgressTintList(ColorStateList.valueOf(Const.PRIMARY)); progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(night ? 0xFF2A2D33 : Const.DIVIDER));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 4)); pp.setMargins(Ui.dp(this, 20), Ui.dp(this, 6), Ui.dp(this, 20), 0); progressBar.setLayoutParams(pp); bar.addView(progressBar);
        toolsRow = Ui.hbox(this); Ui.pad(toolsRow, 16, 10, 16, 12); bar.addView(toolsRow); buildTools(); return bar;
    }

    private void buildTools() {
        // The row is rebuilt from scratch on every state change, so each button shows the current
        // mode and colours; the guard covers calls made before the toolbar exists.
        if (toolsRow == null) return; toolsRow.removeAllViews();
        if (ttsPlaying) {
            // While listening, the font buttons give way to a voice or online button and a speed
            // button; the voice label shows voiceIndex plus one.
            TextView voice = toolButton(onlineMode ? "在线" : "音色" + (voiceIndex + 1), false, 0, onlineMode ? this::onlineInfo : this::cycleVoice); toolsRow.addView(voice, toolLp(0, 1));
            TextView speed = toolButton(SPEED_LABELS[speedIndex], false, Ui.dp(this, 52), this::cycleSpeed); toolsRow.addView(speed);
        } else { TextView minus = toolButton("A-", false, Ui.dp(this, 44), () -> changeFont(-FONT_STEP)); toolsRow.addView(minus); TextView plus = toolButton("A+", false, Ui.dp(this, 44), () -> changeFont(FONT_STEP)); Ui.margin(plus, 8, 0, 0, 0); toolsRow.addView(plus); }
        // One button both starts and stops listening, depending on ttsPlaying.
        TextView speak = toolButton(ttsPlaying ? "听书中" : "听书", true, 0, () -> { if (ttsPlaying) stopTts(); else startSpeech(); }); toolsRow.addView(speak, toolLp(8, 1));
        TextView translate = toolButton("翻译", false, 0, this::copyChapter); toolsRow.addView(translate, toolLp(8, 1));
        ImageView prev = navButton(false); Ui.margin(prev, 8, 0, 0, 0); prev.setOnClickListener(v -> gotoChapter(prevNo)); toolsRow.addView(prev);
        ImageView next = navButton(true); Ui.margin(next, 8, 0, 0, 0); next.setOnClickListener(v -> gotoChapter(nextNo)); toolsRow.addView(next);
    }

    /**
     * The zero width with a weight makes these buttons share the row space left after the
     * fixed-width buttons.
     */
    private LinearLayout.LayoutParams toolLp(int leftDp, int weight) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Ui.dp(this, 36), weight); p.leftMargin = Ui.dp(this, leftDp); return p; }

    private TextView toolButton(String text, boolean primary, int widthPx, Runnable action) {
        // A widthPx of 0 is replaced when the button is added with toolLp; buttons with a fixed
        // width keep these parameters.
        TextView b = Ui.tv(this, text, 12, primary ? Color.WHITE : readerTextColor(), true); b.setGravity(Gravity.CENTER); b.setBackground(primary ? Ui.round(Const.PRIMARY, 999, this) : Ui.round(toolBg(), 999, this)); b.setLayoutParams(new LinearLayout.LayoutParams(widthPx, Ui.dp(this, 36))); b.setOnClickListener(v -> action.run()); Ui.clickable(b); return b;
    }

    /**
     * The back arrow is the same chevron icon turned 180 degrees.
     */
    private ImageView navButton(boolean forward) { ImageView iv = Ui.icon(this, "chevron", 18, readerTextColor()); if (!forward) iv.setRotation(180); iv.setBackground(Ui.round(toolBg(), 999, this)); iv.setPadding(Ui.dp(this, 12), Ui.dp(this, 7), Ui.dp(this, 12), Ui.dp(this, 7)); iv.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 36))); return iv; }

    private void loadChapter(int no, boolean speak) {
        // Listening stops before the old text is removed, so no audio carries on for a chapter
        // that is no longer shown.
        if (loading) return; if (no <= 0) return; loading = true; error = ""; stopTts(); textBox.removeAllViews(); textBox.addView(Ui.loading(this));
        NovelApi.chapter(novelId, no, new MallApi.Cb<Models.NovelChapter>() {
            // The number the server returns wins when it is positive. Progress is saved only on
            // success, and speak=true restarts listening, which is how listening moves on from
            // chapter to chapter.
            @Override public void ok(Models.NovelChapter c) { loading = false; chapter = c; chapterNo = c.no > 0 ? c.no : no; prevNo = c.prevNo; nextNo = c.nextNo; data.saveNovelProgress(novelId, chapterNo); renderChapter(); if (speak) startSpeech(); }
            // A failed chapter becomes the current one, so 重新加载 asks for it again.
            @Override public void fail(String msg) { loading = false; chapterNo = no; error = msg; renderError(); }
        });
    }

    private void renderChapter() {
        // Falls back to the general title when the chapter title is empty.
        if (chapter == null) return; textBox.removeAllViews(); String title = TextUtils.isEmpty(chapter.chapterTitle) ? chapter.title : chapter.chapterTitle; chapterTitleView.setText(title);
        TextView head = Ui.tv(this, title, fontSize + 6, readerTextColor(), true); head.setGravity(Gravity.CENTER); Ui.margin(head, 0, 0, 0, Ui.dp(this, 18)); textBox.addView(head);
        // Each non-blank line becomes a paragraph indented with two full-width spaces; for example
        // "a\n\n b" yields two paragraphs, "a" and "b".
        for (String para : chapter.content.split("\n")) { String p = para.trim(); if (p.isEmpty()) continue; TextView t = Ui.tv(this, "　　" + p, fontSize, readerTextColor()); t.setLineSpacing(Ui.dp(this, 8), 1); Ui.margin(t, 0, 0, 0, Ui.dp(this, 12)); textBox.addView(t); }
        TextView end = Ui.tv(this, "—— 本章完 ——", 12, readerSubColor()); end.setGravity(Gravity.CENTER); Ui.margin(end, 0, 16, 0, 0); textBox.addView(end);
        LinearLayout nav = Ui.hbox(this); Ui.margin(nav, 0, 24, 0, 0);
        // A missing neighbour is only dimmed; the button still calls gotoChapter, which ignores
        // numbers of 0 or less.
        TextView prev = Ui.tv(this, "上一章", 13, readerTextColor(), true); prev.setGravity(Gravity.CENTER); prev.setBackground(Ui.round(toolBg(), 10, this)); prev.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(this, 38), 1)); prev.setAlpha(prevNo > 0 ? 1f : 0.4f); prev.setOnClickListener(v -> gotoChapter(prevNo)); nav.addView(prev);
        TextView next = Ui.tv(this, "下一章", 13, readerTextColor(), true); next.setGravity(Gravity.CENTER); next.setBackground(Ui.round(toolBg(), 10, this)); LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, Ui.dp(this, 38), 1); np.leftMargin = Ui.dp(this, 12); next.setLayoutParams(np); next.setAlpha(nextNo > 0 ? 1f : 0.4f); next.setOnClickListener(v -> gotoChapter(nextNo)); nav.addView(next); textBox.addView(nav);
        // Posted so the new content has been laid out before the scroll resets to the top and the
        // progress is measured.
        scroll.post(() -> { scroll.scrollTo(0, 0); updateProgress(); });
    }

    private void renderError() {
        textBox.removeAllViews(); LinearLayout box = Ui.vbox(this); box.setGravity(Gravity.CENTER); box.setPadding(0, Ui.dp(this, 60), 0, 0); box.addView(Ui.icon(this, "offline", 44, readerSubColor()));
        TextView t = Ui.tv(this, TextUtils.isEmpty(error) ? "章节加载失败" : error, 13, readerSubColor()); t.setGravity(Gravity.CENTER); Ui.margin(t, 0, 12, 0, 0); box.addView(t);
        // Retries chapterNo, which the fail callback set to the chapter that failed.
        TextView retry = Ui.outlineButton(this, "重新加载", Const.PRIMARY); Ui.margin(retry, 0, 16, 0, 0); retry.setOnClickListener(v -> loadChapter(chapterNo, false)); box.addView(retry); textBox.addView(box);
    }

    /**
     * Passing ttsPlaying keeps listening going into the chosen chapter.
     */
    private void gotoChapter(int no) { if (no <= 0 || loading) return; loadChapter(no, ttsPlaying); }

    private void attachTapZones() {
        // The screen is split into thirds. With a width of 1080, a tap below x=360 goes back, one
        // above 720 goes forward, and one in between toggles the bars. A width of 0 before layout
        // ignores the tap.
        GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() { @Override public boolean onSingleTapUp(MotionEvent e) { int w = root.getWidth(); if (w <= 0) return false; if (e.getX() < w / 3f) gotoChapter(prevNo); else if (e.getX() > w * 2f / 3f) gotoChapter(nextNo); else toggleToolbar(); return true; } });
        // Returning false lets the ScrollView still handle the touch, so scrolling keeps working
        // alongside tap detection.
        scroll.setOnTouchListener((v, e) -> { gd.onTouchEvent(e); return false; });
    }
    private void attachProgress() { scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> updateProgress()); }
    /**
     * The percent is scrollY*100 over the scrollable range, capped at 99. For example, content
     * 3000 tall in a 1000 viewport at scrollY 1000 gives 50%. Content that fits on screen shows
     * 0%.
     */
    private void updateProgress() { if (progressBar == null || progressText == null) return; int max = 0; View content = scroll.getChildCount() > 0 ? scroll.getChildAt(0) : null; if (content != null) max = content.getHeight() - scroll.getHeight(); int pct = 0; if (max > 0) pct = Math.min(99, (int) Math.round(scroll.getScrollY() * 100.0 / max)); progressBar.setProgress(pct); progressText.setText("第" + chapterNo + "章 · 已读 " + pct + "%"); }
    private void toggleToolbar() { toolbarShown = !toolbarShown; header.setVisibility(toolbarShown ? View.VISIBLE : View.GONE); toolbar.setVisibility(toolbarShown ? View.VISIBLE : View.GONE); }
    /**
     * The size is clamped to the range; at a limit the value does not change and nothing is
     * redrawn (26+2 stays 26).
     */
    private void changeFont(int delta) { int next = Math.max(MIN_FONT, Math.min(MAX_FONT, fontSize + delta)); if (next == fontSize) return; fontSize = next; savePref(); renderChapter(); }
    /**
     * renderChapter is needed because the paragraph colours are fixed when their views are
     * created.
     */
    private void toggleNight() { night = !night; savePref(); applyTheme(); renderChapter(); }
    /**
     * buildTools recreates the buttons so they pick up the new background and text colours.
     */
    private void applyTheme() { root.setBackgroundColor(readerBg()); header.setBackgroundColor(readerBg()); toolbar.setBackgroundColor(toolbarBg()); scroll.setBackgroundColor(readerBg()); titleView.setTextColor(readerSubColor()); chapterTitleView.setTextColor(readerTextColor()); nightBtn.setText(night ? "白天" : "夜间"); nightBtn.setTextColor(readerSubColor()); nightBtn.setBackground(Ui.round(toolBg(), 999, this)); progressText.setTextColor(readerSubColor()); progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(night ? 0xFF2A2D33 : Const.DIVIDER)); buildTools(); Ui.statusBar(this, readerBg(), !night); }
    private int readerBg() { return night ? Const.READER_NIGHT_BG : Const.READER_BG; } private int toolbarBg() { return night ? 0xFF17181B : Color.WHITE; } private int toolBg() { return night ? 0xFF26282D : Const.INPUT_BG; } private int readerTextColor() { return night ? Const.READER_NIGHT_TEXT : Const.READER_TEXT; } private int readerSubColor() { return night ? 0xFF8A8F98 : Const.TEXT_TERTIARY; }

    /**
     * Missing keys or invalid JSON keep the defaults, and a stored size outside 14 to 26 is reset
     * to 18.
     */
    private void loadPref() { try { JSONObject o = new JSONObject(data.getReaderPref()); fontSize = o.optInt("fontSize", DEFAULT_FONT); night = o.optBoolean("night", false); } catch (Exception ignored) {} if (fontSize < MIN_FONT || fontSize > MAX_FONT) fontSize = DEFAULT_FONT; }
    /**
     * Called on every font or theme change and again in onPause.
     */
    private void savePref() { try { JSONObject o = new JSONObject(); o.put("fontSize", fontSize); o.put("night", night); data.saveReaderPref(o.toString()); } catch (Exception ignored) {} }

    // ===== 听书（离线 TTS）=====
    private void startSpeech() {
        if (chapter == null || TextUtils.isEmpty(chapter.content)) { Ui.toast(this, "本章暂无内容"); return; }
        // The tools row is rebuilt before speaking so the playing-state buttons appear at once,
        // even while the engine is still starting.
        chunks.clear(); chunks.addAll(splitText(chapter.content, 600)); chunkIndex = 0; ttsPlaying = true; buildTools();
        if (onlineMode) { startOnlineSpeech(); return; }
        // The first use creates the engine asynchronously; onTtsInit starts speaking later because
        // ttsPlaying is already true.
        if (!ttsReady) { initTts(); return; }
        tts.setSpeechRate(SPEEDS[speedIndex]); speakCurrent();
    }

    private void initTts() {
        // The init callback is moved onto the UI thread because it touches views and shared
        // playback state.
        tts = new TextToSpeech(this, status -> runOnUiThread(() -> onTtsInit(status)));
    }
    private void onTtsInit(int status) {
        // An engine that fails to start switches listening to online clips.
        if (status != TextToSpeech.SUCCESS) { startOnlineSpeech(); return; }
        int r = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) { startOnlineSpeech(); return; }
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            // Each finished utterance advances to the next chunk; an error stops listening with a
            // toast.
            @Override public void onDone(String id) { runOnUiThread(() -> onChunkDone()); }
            @Override public void onError(String id) { runOnUiThread(() -> { stopTts(); Ui.toast(NovelReaderActivity.this, "听书播放出错"); }); }
        });
        collectVoices();
        ttsReady = true;
        // If the user stopped listening while the engine was starting, it is left ready but
        // silent.
        if (ttsPlaying) { tts.setSpeechRate(SPEEDS[speedIndex]); speakCurrent(); }
    }

    private void collectVoices() {
        voices.clear();
        try {
            Set<Voice> all = tts.getVoices();
            // Only voices whose locale language is "zh" are kept; the first one becomes the active
            // voice.
            if (all != null) for (Voice v : all) { String lang = v.getLocale() == null ? "" : v.getLocale().getLanguage(); if ("zh".equals(lang)) voices.add(v); }
            if (!voices.isEmpty()) tts.setVoice(voices.get(0));
        } catch (Exception ignored) {}
    }

    private void speakCurrent() {
        // Running past the last chunk ends the chapter through finishSpeech.
        if (!ttsReady || chunkIndex >= chunks.size()) { finishSpeech(); return; }
        // QUEUE_FLUSH drops anything still queued, so a restart after a speed or voice change
        // speaks only this chunk.
        tts.speak(chunks.get(chunkIndex), TextToSpeech.QUEUE_FLUSH, null, "c" + chunkIndex);
    }
    /**
     * The ttsPlaying check stops an onDone that arrives after stopTts from advancing.
     */
    private void onChunkDone() { if (!ttsPlaying) return; chunkIndex++; if (chunkIndex >= chunks.size()) finishSpeech(); else speakCurrent(); }
    /**
     * Loads the next chapter with speaking on, or ends listening when there is no next chapter.
     */
    private void finishSpeech() { if (nextNo > 0) loadChapter(nextNo, true); else { stopTts(); Ui.toast(this, "全书已读完"); } }
    /**
     * Bumping onlineSeq invalidates any download or player callback still pending for online
     * playback.
     */
    private void stopTts() { ttsPlaying = false; onlineSeq++; chunks.clear(); chunkIndex = 0; if (tts != null) tts.stop(); releaseOnlinePlayer(); buildTools(); }

    private void cycleSpeed() {
        // Cycles 0.8x, 1.0x, 1.2x, 1.5x and back to 0.8x.
        speedIndex = (speedIndex + 1) % SPEEDS.length; buildTools(); if (tts != null) tts.setSpeechRate(SPEEDS[speedIndex]); Ui.toast(this, "语速 " + SPEED_LABELS[speedIndex]);
        // Online playback restarts the current chunk, which is fetched again with the new speed.
        // Offline playback restarts the current chunk from its beginning; an engine still starting
        // takes the new rate when onTtsInit begins speaking.
        if (ttsPlaying) { if (onlineMode) { onlineSeq++; releaseOnlinePlayer(); playOnlineChunk(); } else if (ttsReady) { tts.stop(); speakCurrent(); } }
    }

    private void cycleVoice() {
        if (onlineMode) { Ui.toast(this, "在线朗读使用百度女声，暂不支持切换音色"); return; }
        if (voices.isEmpty()) { Ui.toast(this, "当前没有更多中文音色"); return; }
        // Wraps around; with three voices the index goes 0, 1, 2, 0.
        voiceIndex = (voiceIndex + 1) % voices.size(); try { tts.setVoice(voices.get(voiceIndex)); } catch (Exception ignored) {}
        buildTools(); Ui.toast(this, "已切换音色 " + (voiceIndex + 1));
        // Restarts the current chunk so the new voice is heard at once.
        if (ttsPlaying) { tts.stop(); speakCurrent(); }
    }

    private List<String> splitText(String content, int size) {
        List<String> out = new ArrayList<String>(); String text = content.replace("\n", "").trim();
        // Newlines are removed, then the text is cut into pieces of at most size characters. When
        // a piece would not reach the end, it searches back from end-1 to start+size/3 for a break
        // character and cuts after it. With size 600, a '。' at index 450 gives a first piece of 0
        // to 450. With no break the cut is hard at 600.
        for (int start = 0; start < text.length(); ) { int end = Math.min(text.length(), start + size); if (end < text.length()) { int cut = -1; for (int i = end - 1; i >= start + size / 3; i--) { if (isBreakChar(text.charAt(i))) { cut = i + 1; break; } } if (cut > 0) end = cut; } String part = text.substring(start, end).trim(); if (!part.isEmpty()) out.add(part); start = end; }
        // Text that yields no pieces still returns one entry, so callers always get a non-empty
        // list.
        if (out.isEmpty()) out.add(text); return out;
    }
    /**
     * Chinese and ASCII sentence and clause punctuation, plus closing quote marks, count as cut
     * points.
     */
    private boolean isBreakChar(char c) { return c == '。' || c == '！' || c == '？' || c == '；' || c == '，' || c == '、' || c == ',' || c == '.' || c == '!' || c == '?' || c == ';' || c == ':' || c == '：' || c == '”' || c == '』'; }

    // ===== 在线语音朗读（百度 TTS）=====
    private void startOnlineSpeech() {
        // Ignored when listening was stopped while the engine was still starting.
        if (!ttsPlaying) return;
        onlineMode = true;
        // The device engine is shut down and dropped, so it is not used again in this activity.
        if (tts != null) { tts.shutdown(); tts = null; ttsReady = false; }
        // The content is split again into the smaller online pieces, and playback starts from the
        // first one.
        chunks.clear(); chunks.addAll(splitText(chapter.content, ONLINE_CHUNK)); chunkIndex = 0;
        buildTools();
        Ui.toast(this, "已启用在线语音朗读");
        playOnlineChunk();
    }

    private void onlineInfo() { Ui.toast(this, "在线语音：百度女声，可切换倍速"); }

    private void playOnlineChunk() {
        if (!ttsPlaying) return;
        if (chunkIndex >= chunks.size()) { finishSpeech(); return; }
        releaseOnlinePlayer();
        // The number is captured here; any later stop, speed change or new clip bumps onlineSeq,
        // and the result of this download is then discarded.
        final int seq = ++onlineSeq;
        final String text = chunks.get(chunkIndex);
        // The download runs off the UI thread, and its result is handed back to the UI thread.
        new Thread(() -> {
            File f = downloadSpeech(text);
            runOnUiThread(() -> {
                // Drops a result that belongs to an older request or arrives after listening
                // stopped.
                if (seq != onlineSeq || !ttsPlaying) return;
                if (f == null) { onlineFail("在线听书失败，请检查网络"); return; }
                playOnlineFile(f, seq);
            });
        }).start();
    }

    private File downloadSpeech(String text) {
        HttpURLConnection conn = null; File out = null; File tmp = null;
        try {
            // The chunk is URL-encoded, and the speed parameter comes from ONLINE_SPD at the
            // current speedIndex.
            String src = "https://tts.baidu.com/text2audio?tex=" + URLEncoder.encode(text, "UTF-8")
                    + "&lan=zh&cuid=baike&ctp=1&pdt=301&vol=9&rate=32&per=0&spd=" + ONLINE_SPD[speedIndex];
            conn = (HttpURLConnection) new URL(src).openConnection();
            // Waits up to 8 seconds to connect and 25 seconds for data.
            conn.setConnectTimeout(8000); conn.setReadTimeout(25000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) Mobile");
            conn.setRequestProperty("Referer", "https://baike.baidu.com/");
            int code = conn.getResponseCode(); String ct = conn.getContentType();
            // Any status other than 200, or a content type without "audio", returns null, which
            // the caller reports as a network failure.
            if (code != 200 || ct == null || !ct.contains("audio")) return null;
            // Every clip is written to this same cache file; playOnlineChunk releases the previous
            // player before starting the download.
            out = new File(getCacheDir(), "novel_tts.mp3");
            tmp = File.createTempFile("novel_tts", ".tmp", getCacheDir());
            // The data is written to a .tmp file of this download's own and then renamed. The
            // fixed file name is never left half-written.
            try (InputStream in = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(tmp)) {
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            }
            // An existing file is removed first, and null is returned if the delete or the rename
            // fails.
            if (out.exists() && !out.delete()) return null;
            if (!tmp.renameTo(out)) return null;
            // Cleared so the finally block does not delete the file that was just renamed.
            tmp = null;
            return out;
        } catch (Exception e) {
            return null;
        } finally {
            // On every path the connection is closed and any leftover temp file is deleted.
            if (conn != null) conn.disconnect();
            if (tmp != null) tmp.delete();
        }
    }

    private void playOnlineFile(File f, final int seq) {
        if (!ttsPlaying) return;
        MediaPlayer p = new MediaPlayer();
        try {
            p.setDataSource(f.getAbsolutePath());
            p.setOnCompletionListener(mp -> {
                // Advances only while this clip is still current, so a clip replaced by a speed
                // change does not also move on.
                if (!ttsPlaying || seq != onlineSeq) return;
                chunkIndex++; playOnlineChunk();
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            p.setOnErrorListener((mp, what, extra) -> { if (seq == onlineSeq) onlineFail("在线听书播放出错"); return true; });
            // onlinePlayer is assigned only after start succeeds; on failure the catch releases
            // the unassigned player.
            p.prepare(); p.start(); onlinePlayer = p;
        } catch (Exception e) { p.release(); onlineFail("在线听书播放出错"); }
    }

    /**
     * stop can throw in some player states; the error is ignored so release still runs.
     */
    private void releaseOnlinePlayer() { if (onlinePlayer != null) { try { onlinePlayer.stop(); } catch (Exception ignored) {} onlinePlayer.release(); onlinePlayer = null; } }
    private void onlineFail(String msg) { stopTts(); Ui.toast(this, msg); }

    private void copyChapter() {
        if (chapter == null || TextUtils.isEmpty(chapter.content)) { Ui.toast(this, "本章暂无内容"); return; }
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds the title, a blank line, then the whole chapter text.
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("小说章节", (TextUtils.isEmpty(chapter.chapterTitle) ? chapter.title : chapter.chapterTitle) + "\n\n" + chapter.content));
        Ui.toast(this, "本章文字已复制，可粘贴到翻译工具");
    }

    /**
     * Leaving the screen saves the preferences and ends any listening.
     */
    @Override protected void onPause() { super.onPause(); savePref(); if (ttsPlaying) stopTts(); }
    /**
     * Bumping onlineSeq makes any download still running drop its result; the player and the
     * engine are then released.
     */
    @Override protected void onDestroy() { super.onDestroy(); onlineSeq++; releaseOnlinePlayer(); if (tts != null) { tts.stop(); tts.shutdown(); tts = null; } }
}
