/*
 * Builds the whole home screen in code: a gradient header with a search field, a scan button and a
 * shortcut grid, then a scrolling body with a hidden site grid, a product strip, a short-video
 * feed and a daily product list, and a bottom tab bar. onCreate builds the views first, because
 * the loaders then fill the empty host containers. Those loaders are config, products and videos,
 * and their callbacks redraw their sections. A cached config is applied at once, and a later
 * config redraws the shortcuts, the site grid and the daily list. Searches, shortcuts, products
 * and videos all leave the screen for other activities or the browser. On first launch a privacy
 * overlay blocks use until the user accepts.
 */
package com.selmero.browser;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selmero.browser.Models.BrowserConfig;
import com.selmero.browser.Models.ColumnConfig;
import com.selmero.browser.Models.MallProduct;
import com.selmero.browser.Models.SearchEngine;
import com.selmero.browser.Models.ShortVideo;
import com.selmero.browser.Models.Shortcut;
import com.selmero.browser.Models.ShortcutSite;
import com.selmero.browser.Models.SiteItem;
import com.selmero.browser.Models.VideoFeed;
import com.selmero.browser.Models.VideoPlayInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 首页：搜索框 + 直达导航 + 快捷入口 + 商品推荐 + 短视频 + 每日推荐 + Tab。 */
public class HomeActivity extends BaseActivity {
  /**
   * Shown word for word inside the scrolling body of the first-launch overlay. Changing it changes
   * only what is displayed, not the stored consent flag.
   */
  private static final String PRIVACY_TEXT = "缘诚（Strolla）隐私政策\n\n" + "更新日期：2026 年 10 月 25 日\n" + "完整版：https://web.app-site.example/privacy/\n\n" + "一、我们如何处理信息\n" + "本应用无需注册登录，不收集姓名、手机号、身份证号、通讯录等个人信息。为获取内容、商品、影视、快递等数据会向服务器发起请求，服务器会接收 IP 地址、请求时间、请求地址和客户端类型，仅用于返回数据、保障服务安全和排查故障。\n\n" + "二、你主动提供的信息\n" + "快递单号仅在你查询物流时提交，用于向快递服务商获取轨迹；搜索词仅用于完成搜索；位置仅在你主动使用“附近”时获取，用于地图检索，不保存在本机。\n\n" + "三、保存在本机的信息\n" + "书签、收藏、浏览历史、播放进度、下载记录、本地视频、自定义网址和开关设置只保存在本机，不会上传，卸载应用后一并删除。\n\n" + "四、设备权限用途\n" + "· 网络：获取在线内容。\n" + "· 相机：仅在你主动扫码时使用，识别在本机完成。\n" + "· 位置：仅在“附近”功能中使用。\n" + "以上权限可随时在系统设置中关闭，拒绝授权不影响浏览等基础功能。\n\n" + "五、第三方服务\n" + "商品与优惠券来自淘宝、京东等平台及淘宝联盟；物流查询使用快递 100；影视短剧来自各采集源站点。点击购买会跳转对应平台，其后的登录、下单、支付由该平台处理。\n\n" + "六、剪贴板\n" + "仅在你点击“复制链接”时写入，不读取你的剪贴板内容。\n\n" + "七、你的权利\n" + "可在应用内删除收藏、历史、下载等记录，也可清除应用数据或卸载应用；可在系统设置中撤回已授予的权限。\n\n" + "八、联系我们\n" + "完整隐私政策见 https://web.app-site.example/privacy/ 。";
  /**
   * renderShortcuts starts a new row whenever the index is a multiple of this value. With 8
   * shortcuts you get a row of 6 and a row of 2, and because cells have weight 1 the two cells in
   * the short row each take half its width.
   */
  private static final int SHORTCUT_PER_ROW = 6;

  /**
   * A FrameLayout, so the privacy overlay can sit on top of the shell and later be removed from
   * it.
   */
  private FrameLayout root;
  /**
   * Each host below is emptied and refilled by its render method, so a redraw replaces the old
   * views instead of adding to them.
   */
  private LinearLayout content;
  private LinearLayout shortcutHost;
  private LinearLayout stripHost;
  private LinearLayout dailyHost;
  private LinearLayout videoHost;
  private LinearLayout navSection;
  private LinearLayout navGridHost;
  private EditText searchInput;
  /**
   * Kept in step with navSection's visibility; toggleNav flips both together.
   */
  private boolean navExpanded = false;
  /**
   * A URL holding a "{query}" placeholder, which handleSearch fills with the encoded keyword. It
   * stays at the default until applyConfig finds a usable engine.
   */
  private String searchTemplate = Const.DEFAULT_SEARCH_URL;
  /**
   * The current deduplicated batch. It starts empty so renderVideoSection can run before any
   * response arrives.
   */
  private List<ShortVideo> videos = new ArrayList<>();
  /**
   * The last list passed to renderDaily. It is kept so a config that arrives later can redraw the
   * section with the new title. It is null until the first product response.
   */
  private List<MallProduct> daily;
  /**
   * The page number the current batch came from; shuffleVideos cycles it through 1 to 6.
   */
  private int videoPage = 1;
  /**
   * Blocks overlapping feed requests and switches the header button to its loading state.
   */
  private boolean videoLoading = false;
  /**
   * Lets only one play-address lookup run at a time, so repeated taps don't start several lookups.
   */
  private boolean resolving = false;

  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    Ui.statusBar(this, Const.PRIMARY, false);
    buildUi();
    // Each loader writes into hosts that buildUi created, so this order must stay as it is.
    loadConfig();
    loadProducts();
    loadVideos();
    showPrivacyIfNeeded();
  }

  private void buildUi() {
    root = new FrameLayout(this);
    LinearLayout shell = Ui.vbox(this);
    shell.setBackgroundColor(Const.BG);
    shell.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    root.addView(shell);

    LinearLayout top = buildTopArea();
    shell.addView(top);

    ScrollView sv = new ScrollView(this);
    sv.setFillViewport(true); sv.setVerticalScrollBarEnabled(false);
    // A height of 0 with weight 1 lets the scroll view take all the space between the header and
    // the tab bar.
    shell.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    content = Ui.vbox(this);
    content.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 16));
    sv.addView(content);

    // The order of the addView calls sets the vertical order: site grid, product strip, videos,
    // then the daily list.
    buildNavSection();
    stripHost = Ui.vbox(this); content.addView(stripHost);
    videoHost = Ui.vbox(this); content.addView(videoHost);
    dailyHost = Ui.vbox(this); content.addView(dailyHost);

    // Added after the weighted scroll view, so it stays at the bottom of the screen.
    shell.addView(Ui.tabBar(this, "home"));
    setContentView(root);
  }

  // ---------- 顶部搜索区 ----------
  private LinearLayout buildTopArea() {
    // Besides returning the header, this sets searchInput and shortcutHost, which later code
    // reads.
    LinearLayout top = Ui.vbox(this);
    Ui.bgGradient(top, Const.PRIMARY_START, Const.PRIMARY_END, 0);
    Ui.pad(top, 16, 2, 16, 6);

    // 搜索条
    LinearLayout searchRow = Ui.hbox(this);
    searchRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    LinearLayout capsule = Ui.hbox(this);
    capsule.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(this, 30), 1));
    capsule.setBackground(Ui.round(Color.WHITE, 999, this));
    Ui.pad(capsule, 10, 0, 4, 0);
    capsule.addView(Ui.icon(this, "search", 16, Const.TEXT_TERTIARY));

    searchInput = new EditText(this);
    searchInput.setHint("搜热门 / 酒店 / 电影票");
    searchInput.setHintTextColor(Const.TEXT_PLACEHOLDER);
    searchInput.setTextColor(Const.TEXT_PRIMARY);
    searchInput.setTextSize(12);
    searchInput.setSingleLine(true);
    searchInput.setBackground(null);
    searchInput.setPadding(Ui.dp(this, 5), 0, 0, 0);
    searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
    LinearLayout.LayoutParams sip = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    searchInput.setLayoutParams(sip);
    searchInput.setOnEditorActionListener((v, actionId, ev) -> {
      // The text is read before the field is cleared; otherwise handleSearch would always get an
      // empty string.
      String keyword = searchInput.getText().toString();
      // 搜索后清空输入框
      searchInput.setText("");
      searchInput.clearFocus();
      // Blank input does nothing here, because handleSearch returns early on it.
      handleSearch(keyword);
      return true;
    });
    capsule.addView(searchInput);

    LinearLayout direct = Ui.hbox(this);
    direct.setBackground(Ui.round(Const.PRIMARY_LIGHT, 999, this));
    direct.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2));
    direct.addView(Ui.icon(this, "grid", 12, Const.PRIMARY));
    TextView directLabel = Ui.tv(this, "直达", 10, Const.PRIMARY, true);
    directLabel.setPadding(Ui.dp(this, 3), 0, 0, 0);
    direct.addView(directLabel);
    // The "直达" pill only shows or hides the site grid; it does not search.
    direct.setOnClickListener(v -> toggleNav());
    capsule.addView(direct);
    searchRow.addView(capsule);

    LinearLayout scan = new LinearLayout(this);
    scan.setGravity(Gravity.CENTER);
    scan.setBackground(Ui.round(0x30FFFFFF, 15, this));
    LinearLayout.LayoutParams scanLp = new LinearLayout.LayoutParams(Ui.dp(this, 30), Ui.dp(this, 30));
    scanLp.leftMargin = Ui.dp(this, 8); scan.setLayoutParams(scanLp);
    scan.addView(Ui.icon(this, "scan", 18, Color.WHITE));
    scan.setOnClickListener(v -> startActivity(new Intent(this, ScanActivity.class)));
    Ui.clickable(scan);
    searchRow.addView(scan);
    top.addView(searchRow);

    LinearLayout quick = Ui.vbox(this);
    LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    qlp.topMargin = Ui.dp(this, 5); qlp.bottomMargin = 0; top.addView(quick, qlp);
    // Starts empty. applyConfig fills it through renderShortcuts once a config is available.
    shortcutHost = quick;
    return top;
  }

  // ---------- 快捷入口 ----------
  private void renderShortcuts(List<Shortcut> shortcuts) {
    // Guards against a call before buildTopArea has created the host.
    if (shortcutHost == null) return;
    shortcutHost.removeAllViews();
    LinearLayout row = null;
    for (int i = 0; i < shortcuts.size(); i++) {
      if (i % SHORTCUT_PER_ROW == 0) {
        row = Ui.hbox(this);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Every row after the first gets a 12dp top margin, which spaces the rows apart.
        if (i > 0) Ui.margin(row, 0, 12, 0, 0);
        shortcutHost.addView(row);
      }
      Shortcut s = shortcuts.get(i);
      LinearLayout cell = Ui.vbox(this);
      cell.setGravity(Gravity.CENTER);
      cell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      cell.setBackground(Ui.rippleColor(Color.TRANSPARENT, 14, this));
      cell.setPadding(0, Ui.dp(this, 1), 0, Ui.dp(this, 1));

      // 半透明图标块
      FrameLayout tile = new FrameLayout(this);
      tile.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 28), Ui.dp(this, 28)));
      tile.setBackground(Ui.round(0x26FFFFFF, 10, this));
      ImageView ic = Ui.icon(this, shortcutIcon(s), 15, Color.WHITE);
      FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(Ui.dp(this, 15), Ui.dp(this, 15), Gravity.CENTER);
      tile.addView(ic, ip);
      cell.addView(tile);

      TextView label = Ui.tv(this, s.name, 10, Color.WHITE, true);
      label.setSingleLine(true);
      label.setGravity(Gravity.CENTER);
      Ui.margin(label, 0, 2, 0, 0);
      cell.addView(label);

      // Each lambda captures its own loop variable, so each cell opens the shortcut it shows.
      cell.setOnClickListener(v -> openShortcut(s));
      Ui.clickable(cell);
      row.addView(cell);
    }
  }

  // 按入口名称、关键词和页面选择图标。
  private String shortcutIcon(Shortcut s) {
    String key = (s.name == null ? "" : s.name) + " " + (s.keyword == null ? "" : s.keyword);
    if (key.contains("房") || key.contains("酒店") || key.contains("住")) return "hotel";
    if (key.contains("票") || key.contains("电影") || key.contains("演出")) return "ticket";
    if (key.contains("附近") || key.contains("地图") || key.contains("周边")) return "location";
    if (key.contains("商城") || key.contains("购物") || key.contains("买")) return "mall";
    if (key.contains("外卖") || key.contains("美食") || key.contains("吃")) return "food";
    if (key.contains("好物") || key.contains("精选") || key.contains("推荐")) return "gift";
    // Used only when no keyword matched. The page value picks the icon, and anything else gets
    // "grid".
    if ("nearby".equals(s.page)) return "location";
    if ("mall".equals(s.page)) return "mall";
    if ("hotgoods".equals(s.page)) return "gift";
    return "grid";
  }

  // ---------- 网址列表（直达）----------
  private void toggleNav() { navExpanded = !navExpanded; navSection.setVisibility(navExpanded ? View.VISIBLE : View.GONE); }

  /**
   * Hidden at first and shown through toggleNav. It adds itself to content, so buildUi must create
   * content before calling this.
   */
  private void buildNavSection() {
    navSection = Ui.vbox(this);
    navSection.setBackground(Ui.round(Color.WHITE, 16, this));
    Ui.padAll(navSection, 12);
    navSection.setVisibility(View.GONE);
    Ui.margin(navSection, 0, 0, 0, 12);

    LinearLayout head = Ui.hbox(this);
    TextView t = Ui.tv(this, "网址收藏", 14, Const.TEXT_PRIMARY, true);
    t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); head.addView(t);
    TextView manage = Ui.tv(this, "管理", 12, Const.PRIMARY);
    manage.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
    manage.setOnClickListener(v -> startActivity(new Intent(this, BookmarkActivity.class)));
    head.addView(manage);
    TextView collapse = Ui.tv(this, "收起", 12, Const.TEXT_TERTIARY);
    collapse.setOnClickListener(v -> toggleNav());
    head.addView(collapse);
    navSection.addView(head);

    navGridHost = Ui.vbox(this);
    navSection.addView(navGridHost);
    content.addView(navSection);
  }

  /**
   * Redraws the site grid from scratch: sites from the config's first column come first, then the
   * user's custom sites, laid out four per row.
   */
  private void renderNav() {
    if (navGridHost == null) return;
    navGridHost.removeAllViews();
    List<SiteItem> sites = new ArrayList<>();
    // Only the first column is used; any other columns are ignored here.
    if (config != null && !config.columns.isEmpty()) {
      ColumnConfig col = config.columns.get(0);
      sites.addAll(col.sites);
    }
    sites.addAll(data.getCustomNavSites());
    LinearLayout row = null;
    for (int i = 0; i < sites.size(); i++) {
      // With 6 sites, indexes 0 and 4 each start a row, which gives a row of 4 and then a row of
      // 2.
      if (i % 4 == 0) {
        // 每行四个网址
        row = Ui.hbox(this); row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(0, Ui.dp(this, 6), 0, 0);
        navGridHost.addView(row);
      }
      SiteItem site = sites.get(i);
      LinearLayout cell = Ui.vbox(this);
      cell.setGravity(Gravity.CENTER); cell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      ImageView icon = Ui.thumb(this, 44);
      // An empty icon field falls back to a favicon derived from the site's URL.
      String iconUrl = site.icon.isEmpty() ? Const.faviconOf(site.url) : site.icon;
      Ui.loadImage(icon, iconUrl);
      cell.addView(icon);
      TextView label = Ui.tv(this, site.name, 12, Const.TEXT_PRIMARY);
      label.setGravity(Gravity.CENTER); label.setSingleLine(true); label.setMaxWidth(Ui.dp(this, 70));
      Ui.pad(label, 0, 6, 0, 6);
      cell.addView(label);
      cell.setClickable(true);
      // Prefers the site's own mobile URL. If that is empty, it converts the desktop URL.
      cell.setOnClickListener(v -> { String url = site.mobileUrl.isEmpty() ? Const.toMobileUrl(site.url) : site.mobileUrl; Ui.openBrowser(HomeActivity.this, url); });
      row.addView(cell);
    }
  }

  // ---------- 配置 ----------
  private void loadConfig() {
    // The cached config is applied at once so the screen has shortcuts and a search engine before
    // ConfigService.load reports back.
    BrowserConfig cfg = ConfigService.loadCached(this);
    applyConfig(cfg);
    ConfigService.load(this, new ConfigService.Callback() {
      @Override public void onConfig(BrowserConfig c, boolean fromCache) {
        // config is assigned before applyConfig, so renderNav and renderDaily read the fresh
        // values; a daily list that came first is rendered again with them.
        config = c; applyConfig(c); renderNav(); if (daily != null) renderDaily(daily);
      }
    });
  }

  /**
   * A null config changes nothing, so the default template and the previous shortcuts stay in
   * place.
   */
  private void applyConfig(BrowserConfig cfg) {
    if (cfg == null) return;
    SearchEngine defaultEngine = null;
    // Takes the first engine marked default that has a non-empty URL.
    for (SearchEngine e : cfg.searchEngines) {
      if (e.isDefault && !e.url.isEmpty()) { defaultEngine = e; break; }
    }
    // The fallback is the first engine, but only if its URL is non-empty. With engines [A default
    // with an empty URL, B], neither check matches, so the default template is used and B is not
    // considered.
    if (defaultEngine == null && !cfg.searchEngines.isEmpty() && !cfg.searchEngines.get(0).url.isEmpty())
      defaultEngine = cfg.searchEngines.get(0);
    searchTemplate = defaultEngine == null ? Const.DEFAULT_SEARCH_URL : defaultEngine.url;
    // An empty shortcut list falls back to the built-in default config's shortcuts.
    List<Shortcut> shortcuts = cfg.shortcuts.isEmpty() ? ConfigService.defaultConfig().shortcuts : cfg.shortcuts;
    // 机票火车票入口改为商城页；电影票入口改为猫眼 / 淘票票 / 大麦多平台站点。
    List<Shortcut> mapped = new ArrayList<>();
    // Matching is by exact name. A match is replaced with a new Shortcut, and every other shortcut
    // passes through unchanged.
    for (Shortcut s : shortcuts) {
      if (s.name.equals("机票火车票")) {
        Shortcut m = new Shortcut(); m.name = "商城"; m.keyword = "商城"; m.page = "mall";
        mapped.add(m);
      } else if (s.name.equals("电影票")) {
        // This shortcut has no page but does have sites, so openShortcut takes the multi-site
        // branch for it.
        Shortcut m = new Shortcut(); m.name = "抢票"; m.keyword = "抢票";
        ShortcutSite a = new ShortcutSite(); a.name = "猫眼"; a.url = "https://m.maoyan.com/";
        ShortcutSite b = new ShortcutSite(); b.name = "淘票票"; b.url = "https://h5.m.taobao.com/app/movie/pages/index/index.html";
        ShortcutSite c = new ShortcutSite(); c.name = "大麦"; c.url = "https://www.damai.cn";
        m.sites.add(a); m.sites.add(b); m.sites.add(c);
        mapped.add(m);
      } else {
        mapped.add(s);
      }
    }
    renderShortcuts(mapped);
    renderNav();
  }

  // ---------- 商品 ----------
  private void loadProducts() {
    // The daily and strip requests run independently. Failures are ignored, which leaves the
    // affected section empty.
    dailyHost.removeAllViews();
    MallApi.daily(8, new MallApi.Cb<List<MallProduct>>() {
      @Override public void ok(List<MallProduct> list) { renderDaily(list); }
      @Override public void fail(String msg) { }
    });
    MallApi.homeStrip(16, new MallApi.Cb<List<MallProduct>>() {
      @Override public void ok(List<MallProduct> list) { renderStrip(list); }
      @Override public void fail(String msg) { }
    });
  }

  /**
   * An empty or null list leaves the strip empty and without its margins.
   */
  private void renderStrip(List<MallProduct> list) {
    stripHost.removeAllViews();
    if (list == null || list.isEmpty()) return;
    stripHost.addView(productRow(list, 0));
    Ui.margin(stripHost, 0, 4, 0, 4);
  }

  private void renderDaily(List<MallProduct> list) {
    // The list is stored before the empty check, so a later config redraw reuses whatever arrived,
    // even null or empty.
    daily = list;
    dailyHost.removeAllViews();
    if (list == null || list.isEmpty()) return;
    // Falls back to "每日推荐" when there is no config or its title is empty. The subtitle is shown
    // only when it is non-empty.
    String title = config != null && !config.dailyTitle.isEmpty() ? config.dailyTitle : "每日推荐";
    TextView h = Ui.tv(this, title, 18, Const.TEXT_PRIMARY, true);
    Ui.margin(h, 0, 18, 0, 0); dailyHost.addView(h);
    if (config != null && !config.dailySubtitle.isEmpty()) {
      TextView s = Ui.tv(this, config.dailySubtitle, 12, Const.TEXT_TERTIARY); dailyHost.addView(s);
    }
    dailyHost.addView(productRow(list, 12));
  }

  /**
   * Cards appear in list order inside a horizontal scroller with its scrollbar hidden.
   */
  private HorizontalScrollView productRow(List<MallProduct> list, int topMarginDp) {
    HorizontalScrollView hs = new HorizontalScrollView(this);
    hs.setHorizontalScrollBarEnabled(false);
    hs.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout row = Ui.hbox(this);
    hs.addView(row);
    for (MallProduct p : list) row.addView(productCard(p));
    Ui.margin(hs, 0, topMarginDp, 0, 0);
    return hs;
  }

  private LinearLayout productCard(MallProduct p) {
    LinearLayout card = Ui.vbox(this);
    card.setBackground(Ui.round(Color.WHITE, 16, this));
    Ui.padAll(card, 8);

    // The card is 124dp wide with 8dp padding on each side, so the 108×108 image fills the 108dp
    // inner width exactly.
    card.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 124), ViewGroup.LayoutParams.WRAP_CONTENT));
    Ui.margin(card, 0, 0, 10, 0);
    // 商品图 rect，宽高一致
    ImageView img = Ui.thumbRect(this, 108, 108); card.addView(img); Ui.loadImage(img, p.picUrl);

    LinearLayout priceRow = Ui.hbox(this);
    // 有券后价时显示券后价
    double price = p.couponPrice > 0 ? p.couponPrice : p.price;
    // With couponPrice 19.9 and price 29.9, the card shows 19.9. With couponPrice 0, it shows
    // price.
    TextView priceTv = Ui.tv(this, "¥" + Ui.fmtMoney(price), 16, Const.COUPON_RED, true);
    priceRow.addView(priceTv);
    // The coupon tag appears only when couponAmount is positive.
    if (p.couponAmount > 0) {
      TextView tag = Ui.tv(this, "券¥" + Ui.fmtMoney(p.couponAmount), 11, Color.WHITE, true);
      tag.setBackground(Ui.round(Const.COUPON_RED, 4, this));
      tag.setPadding(Ui.dp(this, 4), Ui.dp(this, 1), Ui.dp(this, 4), Ui.dp(this, 1));
      Ui.margin(tag, 4, 0, 0, 0); priceRow.addView(tag);
    }
    Ui.margin(priceRow, 0, 8, 0, 0); card.addView(priceRow);

    TextView title = Ui.tv(this, p.title, 12, Const.TEXT_SECONDARY);
    title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
    Ui.margin(title, 0, 4, 0, 0); card.addView(title);

    card.setOnClickListener(v -> openProduct(p));
    Ui.clickable(card);
    return card;
  }

  private void openProduct(MallProduct p) {
    // 点商品进入站内商品详情页
    Intent i = new Intent(this, ProductDetailActivity.class);
    // Only the item id and platform are passed, so the detail screen must rebuild everything else
    // from them.
    i.putExtra("itemId", p.itemId);
    i.putExtra("platform", p.platform);
    startActivity(i);
  }

  // ---------- 短视频 ----------
  private void loadVideos() {
    // Renders before the request so the header shows "加载中…". A success resets the page to 1, and a
    // failure keeps the current videos.
    if (videoLoading) return;
    videoLoading = true; renderVideoSection();
    VideoApi.feed(1, 30, new MallApi.Cb<VideoFeed>() {
      @Override public void ok(VideoFeed feed) {
        videos = dedupe(feed.list); videoPage = 1; videoLoading = false; renderVideoSection();
      }
      @Override public void fail(String msg) { videoLoading = false; renderVideoSection(); }
    });
  }

  /**
   * Keeps the first video for each id and drops empty ids. For example, ids [a, "", a, b] give [a,
   * b].
   */
  private List<ShortVideo> dedupe(List<ShortVideo> list) {
    List<ShortVideo> out = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    for (ShortVideo v : list) if (!v.id.isEmpty() && seen.add(v.id)) out.add(v);
    return out;
  }

  private void shuffleVideos() {
    if (videoLoading) return;
    videoLoading = true;
    // The page wraps after 6: from page 3 the next is 4, and from 6 it is 1.
    final int next = videoPage >= 6 ? 1 : videoPage + 1;
    renderVideoSection();
    VideoApi.feed(next, 30, new MallApi.Cb<VideoFeed>() {
      @Override public void ok(VideoFeed feed) {
        List<ShortVideo> list = dedupe(feed.list);
        // An empty batch keeps both the old videos and videoPage, so the next tap asks for the
        // same page again.
        if (list.isEmpty()) Ui.toast(HomeActivity.this, "这批还没有内容，稍后再试");
        else { videos = list; videoPage = next; }
        videoLoading = false; renderVideoSection();
      }
      @Override public void fail(String msg) { videoLoading = false; renderVideoSection(); Ui.toast(HomeActivity.this, "换一批失败，请检查网络"); }
    });
  }

  /**
   * Rebuilt on every state change. With no videos and no load running, the section disappears.
   * While the first load runs, only the header is shown.
   */
  private void renderVideoSection() {
    videoHost.removeAllViews();
    if (videos.isEmpty() && !videoLoading) return;
    LinearLayout head = Ui.hbox(this); Ui.margin(head, 0, 18, 0, 0);
    TextView t = Ui.tv(this, "刷一刷", 18, Const.TEXT_PRIMARY, true);
    t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); head.addView(t);
    // 加载中时按钮不可点
    TextView more = Ui.tv(this, videoLoading ? "加载中…" : "换一批", 12, videoLoading ? Const.TEXT_TERTIARY : Const.PRIMARY);
    more.setBackground(Ui.round(Const.INPUT_BG, 999, this));
    more.setPadding(Ui.dp(this, 12), Ui.dp(this, 5), Ui.dp(this, 12), Ui.dp(this, 5));
    // No listener is attached while loading, so the greyed label can't start a second request.
    if (!videoLoading) more.setOnClickListener(v -> shuffleVideos());
    head.addView(more); videoHost.addView(head);

    LinearLayout columns = Ui.hbox(this); columns.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); columns.setPadding(0, Ui.dp(this, 10), 0, 0);
    LinearLayout left = Ui.vbox(this); left.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    LinearLayout right = Ui.vbox(this); right.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); Ui.margin(right, 8, 0, 0, 0);
    // Even indexes go left and odd ones go right. Five videos put 0, 2 and 4 on the left and 1 and
    // 3 on the right.
    for (int i = 0; i < videos.size(); i++) (i % 2 == 0 ? left : right).addView(videoCard(videos.get(i)));
    columns.addView(left); columns.addView(right); videoHost.addView(columns);
  }

  private LinearLayout videoCard(ShortVideo v) {
    LinearLayout card = Ui.vbox(this);
    card.setBackground(Ui.round(Color.WHITE, 16, this));
    Ui.padAll(card, 6); Ui.margin(card, 0, 0, 0, 8);
    FrameLayout coverWrap = new FrameLayout(this);
    coverWrap.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 108)));
    ImageView cover = new ImageView(this); cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // The rounded background together with clipToOutline clips the cropped cover to rounded
    // corners.
    cover.setBackground(Ui.round(Const.INPUT_BG, 12, this)); cover.setClipToOutline(true);
    coverWrap.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); Ui.loadImage(cover, v.cover); card.addView(coverWrap);
    // The duration badge is added only when there is duration text, and it sits in the
    // bottom-right corner over the cover.
    if (!v.durationText.isEmpty()) {
      // 封面右下角显示时长
      TextView dur = Ui.tv(this, v.durationText, 11, Color.WHITE, true);
      dur.setBackground(Ui.round(Const.MASK, 4, this));
      dur.setPadding(Ui.dp(this, 4), Ui.dp(this, 1), Ui.dp(this, 4), Ui.dp(this, 1));
      FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
      dlp.rightMargin = Ui.dp(this, 4); dlp.bottomMargin = Ui.dp(this, 4); coverWrap.addView(dur, dlp);
    }
    TextView title = Ui.tv(this, safeVideoTitle(v), 12, Const.TEXT_PRIMARY); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); Ui.margin(title, 6, 4, 6, 0); card.addView(title);
    LinearLayout meta = Ui.hbox(this); Ui.pad(meta, 6, 2, 6, 0);
    TextView author = Ui.tv(this, v.author, 11, Const.TEXT_TERTIARY); author.setSingleLine(true); author.setEllipsize(TextUtils.TruncateAt.END); author.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); meta.addView(author);
    TextView play = Ui.tv(this, v.playText, 11, Const.TEXT_TERTIARY); meta.addView(play); card.addView(meta);
    card.setOnClickListener(x -> playVideo(v)); Ui.clickable(card); return card;
  }

  /**
   * Counts both full-width and ASCII question marks. A title is kept when it is non-empty and its
   * marks are fewer than max(2, length/2). "好看?" has length 3 and one mark against a limit of 2,
   * so it is kept. "??好" has two marks against a limit of 2, so it is replaced.
   */
  private String safeVideoTitle(ShortVideo v) {
    String source = v.title == null ? "" : v.title.trim();
    int marks = 0;
    for (int i = 0; i < source.length(); i++) {
      char ch = source.charAt(i);
      if (ch == '？' || ch == '?') marks++;
    }
    if (!source.isEmpty() && marks < Math.max(2, source.length() / 2)) return source;

    // 标题为空或多为问号时，用作者名或通用文案代替。
    String author = v.author == null ? "" : v.author.trim();
    return author.isEmpty() ? "精彩视频推荐" : author;
  }

  /**
   * On success the resolved playUrl opens in the player. On failure the video's page URL opens in
   * the browser instead. Both paths clear the guard.
   */
  private void playVideo(ShortVideo v) {
    if (resolving) return;
    resolving = true;
    Ui.toast(this, "正在解析播放地址…");
    VideoApi.resolve(v.id, new MallApi.Cb<VideoPlayInfo>() {
      @Override public void ok(VideoPlayInfo info) { resolving = false; Ui.openVideo(HomeActivity.this, info.playUrl, safeVideoTitle(v)); }
      @Override public void fail(String msg) { resolving = false; Ui.openBrowser(HomeActivity.this, v.url); }
    });
  }

  // ---------- 跳转 ----------
  private void openShortcut(Shortcut item) {
    // Checked in priority order: a known page opens its activity, otherwise sites open in the
    // browser, otherwise the keyword is searched.
    if ("nearby".equals(item.page)) { startActivity(new Intent(this, NearbyActivity.class)); return; }
    if ("mall".equals(item.page)) { startActivity(new Intent(this, ShoppingActivity.class)); return; }
    if ("hotgoods".equals(item.page)) { startActivity(new Intent(this, HotGoodsActivity.class)); return; }
    if ("drama".equals(item.page)) { startActivity(new Intent(this, DramaActivity.class)); return; }
    if (!item.sites.isEmpty()) {
      // 多站点：打开第一个站点，并把全部站点传给浏览器
      ShortcutSite first = item.sites.get(0);
      // The same encoded keyword replaces "{query}" in the first URL and in every URL in the list.
      // URLs without the placeholder pass through unchanged.
      String url = first.url.replace("{query}", encodeUrl(item.keyword));
      Intent i = new Intent(this, BrowserActivity.class);
      i.putExtra("url", url); i.putExtra("keyword", item.keyword);
      JSONArray arr = new JSONArray();
      try {
        for (ShortcutSite s : item.sites) {
          JSONObject o = new JSONObject();
          o.put("name", s.name); o.put("url", s.url.replace("{query}", encodeUrl(item.keyword)));
          arr.put(o);
        }
      } catch (Exception ignored) { }
      i.putExtra("sites", arr.toString());
      startActivity(i);
      return;
    }
    handleSearch(item.keyword);
  }

  /**
   * Form encoding turns a space into "+", which is then rewritten to "%20". A literal "+" in the
   * input is encoded as "%2B" first, so the rewrite does not touch it. If encoding fails, the raw
   * string is returned.
   */
  private String encodeUrl(String s) {
    try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); } catch (Exception e) { return s; }
  }

  private void handleSearch(String input) {
    String trimmed = input == null ? "" : input.trim();
    if (trimmed.isEmpty()) return;
    if (Const.isUrl(trimmed)) {
      String url = trimmed.matches("(?i)^https?://.*") ? trimmed : "https://" + trimmed;
      Ui.openBrowser(this, Const.toMobileUrl(url));
    } else {
      String searchUrl = searchTemplate.replace("{query}", encodeUrl(trimmed));
      Intent i = new Intent(this, BrowserActivity.class);
      i.putExtra("url", searchUrl); i.putExtra("keyword", trimmed);
      startActivity(i);
    }
  }

  // 首次启动时显示隐私政策，同意后才能继续使用
  private void showPrivacyIfNeeded() {
    // Once the stored toggle is true, nothing is shown. The empty click listener makes the overlay
    // take every tap, so nothing beneath it can be touched.
    if (data.getToggle(Const.TOGGLE_PRIVACY, false)) return;
    FrameLayout overlay = new FrameLayout(this);
    overlay.setBackgroundColor(Const.MASK);
    overlay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    overlay.setOnClickListener(v -> { });

    LinearLayout card = Ui.vbox(this);
    card.setBackground(Ui.round(Color.WHITE, 16, this));
    Ui.padAll(card, 24);
    // The card is 88% of the screen width and 520dp tall, and the weighted ScrollView inside it
    // takes whatever height the title and buttons leave.
    FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams((int) (Ui.screenWidth(this) * 0.88), Ui.dp(this, 520), Gravity.CENTER);
    card.setLayoutParams(cp);
    overlay.addView(card);

    card.addView(Ui.tv(this, "隐私政策", 18, Const.TEXT_PRIMARY, true));
    TextView desc = Ui.tv(this, "请先阅读以下说明，同意后才能使用缘诚", 12, Const.TEXT_TERTIARY);
    Ui.margin(desc, 0, 4, 0, 10);
    card.addView(desc);

    ScrollView sv = new ScrollView(this);
    LinearLayout.LayoutParams svp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
    card.addView(sv, svp);
    TextView text = Ui.tv(this, PRIVACY_TEXT, 12, Const.TEXT_SECONDARY);
    sv.addView(text);

    LinearLayout buttons = Ui.hbox(this);
    Ui.margin(buttons, 0, 16, 0, 0);
    TextView deny = Ui.button(this, "不同意", Const.BG, Const.TEXT_PRIMARY);
    deny.setLayoutParams(new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1));
    // Closes every activity in the task and ends the process without setting the flag, so the
    // overlay appears again on the next launch.
    deny.setOnClickListener(v -> { finishAffinity(); System.exit(0); });
    buttons.addView(deny);
    TextView agree = Ui.button(this, "同意并继续", Const.PRIMARY, Color.WHITE);
    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1);
    ap.leftMargin = Ui.dp(this, 12);
    agree.setLayoutParams(ap);
    // The flag is saved before the overlay is removed, so acceptance is remembered from then on.
    agree.setOnClickListener(v -> { data.setToggle(Const.TOGGLE_PRIVACY, true); root.removeView(overlay); });
    buttons.addView(agree);
    card.addView(buttons);

    // Added after the shell, so the overlay is drawn on top of it.
    root.addView(overlay);
  }
}
