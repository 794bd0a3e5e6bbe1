/*
 * Builds every catalogue page inside one activity: a featured home, a company-grouped game
 * library, company pages, catalogue and product search, a download ranking and a goods page. Each
 * page change tears down and rebuilds the whole view tree through heading(). The first page is
 * picked from intent extras in onCreate; after that, taps and back presses move between pages, and
 * homePage, searchPage, companiesPage, companyId and query record where the user is. All data
 * comes from request(), which posts JSON on one background thread and hands the response's data
 * object back on the UI thread only while the page generation it started under is still current. A
 * shared Handler drives the home banner carousel and the featured-app gallery, both gated by
 * resumed, while each CompanyStrip runs its own timer.
 */
package com.fenrinia.box;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Catalogue pages: home, game library, company pages, search, rankings and products. */
public class LegacyCatalogActivity extends Activity {
    /**
     * Intent extras read in onCreate to choose the first page; EXTRA_COMPANY_ID is also checked in
     * handleInnerBack, where an activity launched straight onto a company page simply finishes on
     * back.
     */
    static final String EXTRA_COMPANY_ID = "catalog_company_id";
    static final String EXTRA_DOWNLOAD_RANK = "download_rank";
    static final String EXTRA_SEARCH = "catalog_search";
    private static final String EXTRA_PRODUCT_SEARCH = "product_search";
    private static final String EXTRA_START_VOICE = "start_voice";
    /**
     * Request code that onActivityResult matches to pick out the speech recognizer's answer from
     * other results.
     */
    private static final int REQUEST_VOICE_SEARCH = 701;
    /**
     * Captures a dotted version that follows an underscore or hyphen and an optional v before the
     * .apk suffix. For example "app_v2.3.1.apk" yields "2.3.1", while "app-7.apk" does not match
     * because at least one dot is required.
     */
    private static final Pattern APK_VERSION =
        Pattern.compile("[_-]v?([0-9]+(?:\\.[0-9]+)+)\\.apk$", Pattern.CASE_INSENSITIVE);
    /**
     * Vertical scroller holding content; its scroll position drives expandSearch and the load-more
     * check that showGames installs.
     */
    private ScrollView catalogScroll;
    /**
     * Column above the scroller that stays in place while the page scrolls; heading() recreates it
     * for every page, and products() hands it to GameProducts.
     */
    LinearLayout fixedHeader;
    /**
     * A single thread, so catalogue requests and download reports run strictly one after another
     * in submission order; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Page generation, bumped by heading() and onDestroy; request() and startVoiceSearch() capture
     * it and drop their callbacks once it has changed.
     */
    private int generation;
    /**
     * Body of the current page inside catalogScroll; every page builder appends to it after
     * heading() replaces it.
     */
    LinearLayout content;
    private long companyId;
    private String query = "";
    private ProgressBar pageProgress;
    /**
     * Requests in flight for the current page; the progress bar stays visible until this returns
     * to zero.
     */
    private int pendingRequests;
    /**
     * Subtitle under the library title that companyGrid overwrites with the summed game count;
     * null on every other page, so the write is skipped there.
     */
    private TextView libraryCount;
    /**
     * One-shot receiver for the next recognizer result, already wrapped with the generation check;
     * onActivityResult clears it before use.
     */
    private Consumer<String> voiceSearchResult;
    /**
     * Set by each page builder before it calls heading(), which reads these flags to choose
     * padding, tabs, title and the search row.
     */
    private boolean searchPage;
    boolean companiesPage;
    private boolean homePage = true;
    HorizontalScrollView bannerGallery;
    /**
     * Number of distinct banners, and the current position in the wrapped slide strip, where
     * position 1 is the first real banner.
     */
    int bannerCount;
    int bannerIndex;
    /**
     * True between onResume and onPause; the timers check it on every tick so nothing scrolls
     * while the activity is in the background.
     */
    boolean resumed;
    /**
     * Main-thread handler shared by the banner carousel and advanceFeatured, so onPause, heading()
     * and onDestroy can cancel both in one place.
     */
    final Handler bannerClock = new Handler();
    final Runnable carousel = new Runnable() {
        @Override public void run() {
            // All conditions are checked again on each tick because a page change clears
            // bannerGallery; if any fails, the runnable stops reposting itself until startCarousel
            // runs again.
            if (resumed && homePage && bannerGallery != null && bannerCount > 1) {
                bannerIndex++;
                // Each slide takes Ui.d(this, 312), a 300 wide cover plus its 12 margin, so
                // position n scrolls to n times that; stepping onto the trailing copy is wrapped
                // back by the listener in showHome.
                bannerGallery.smoothScrollTo(bannerIndex * Ui.d(LegacyCatalogActivity.this, 312), 0);
                bannerClock.postDelayed(this, 4200);
            }
        }
    };

    /**
     * Timers are cancelled here and restarted in onResume, so no scroll ticks run while another
     * activity is on top.
     */
    @Override protected void onPause() {
        resumed = false;
        bannerClock.removeCallbacks(carousel);
        bannerClock.removeCallbacks(advanceFeatured);
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        // Apps may have been installed or updated while the user was away, so every tagged action
        // button is relabelled before the page is shown again.
        refreshAppActions(getWindow().getDecorView());
        resumed = true;
        // resumed must be set before these calls, because both only post their timer while it is
        // true.
        startCarousel();
        scheduleFeatured();
    }

    void startCarousel() {
        // Removing first keeps at most one pending carousel tick, however often this is called.
        bannerClock.removeCallbacks(carousel);
        if (resumed && homePage && bannerGallery != null && bannerCount > 1)
            bannerClock.postDelayed(carousel, 4200);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); Ui.window(this);
        // Restores the query saved by onSaveInstanceState, so a recreated search page repeats the
        // same search.
        if (saved != null) query = saved.getString("search_query", "");
        // Tab 1 or a company id opens the library, tab 3 opens the goods page, and any other value
        // falls through to home.
        int tab = getIntent().getIntExtra("tab", 0);
        companyId = getIntent().getLongExtra(EXTRA_COMPANY_ID, 0);
        // Extras are checked in a fixed order: download rank first, then product search, catalogue
        // search, company or library, goods, and finally home.
        if (getIntent().getBooleanExtra(EXTRA_DOWNLOAD_RANK, false)) showDownloadRank();
        else if (isProductSearch()) {
            showProductSearch();
            // Voice input starts only on a fresh launch, so recreating the activity does not open
            // the recognizer again. It is posted through the header view so it runs after the page
            // has been built.
            if (saved == null && getIntent().getBooleanExtra(EXTRA_START_VOICE, false))
                fixedHeader.post(() -> startVoiceSearch(this::submitSearch));
        }
        else if (getIntent().getBooleanExtra(EXTRA_SEARCH, false)) showCatalogSearch();
        else if (companyId > 0 || tab == 1) showGames(1);
        else if (tab == 3) products();
        else showHome();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Only search pages keep their query across recreation; other pages start again with the
        // query empty.
        if (searchPage) state.putString("search_query", query);
        super.onSaveInstanceState(state);
    }

    /**
     * Every page starts here. It clears the previous page's timers, galleries and search hooks,
     * and increments generation so responses still in flight for the old page are ignored. It then
     * builds a fresh shell: fixed header, thin progress strip, scroller with a new content column,
     * and, when needed, the bottom tab bar. It reads searchPage, homePage, companyId and query, so
     * callers must set these first, and it must run before anything is added to content.
     */
    private void heading(String title) {
        expandSearch = () -> { };
        companiesPage = false;
        featuredGallery = null;
        bannerClock.removeCallbacks(advanceFeatured);
        bannerClock.removeCallbacks(carousel);
        bannerGallery = null; bannerCount = 0; bannerIndex = 0; generation++;
        content = Ui.col(this); Ui.pad(content, 12, 16, 12, 16);
        content.setClipChildren(false);
        content.setClipToPadding(false);
        LinearLayout shell = Ui.col(this);
        shell.setClipChildren(true);
        shell.setBackgroundColor(0xfff5f5f9);
        setContentView(shell);
        fixedHeader = Ui.col(this);
        Ui.pad(fixedHeader, 12, searchPage ? 8 : 0, 12,
            searchPage || title.equals("游戏库") ? 8 : 0);
        fixedHeader.setBackgroundColor(Color.WHITE);
        shell.addView(fixedHeader);
        fixedHeader.setElevation(0);
        fixedHeader.setTranslationZ(0);

        // Older requests can no longer decrement the counter once generation has moved on, so it
        // is reset here rather than left to drain.
        pendingRequests = 0;
        FrameLayout progressHost = new FrameLayout(this);
        // The progress strip takes the grey of the goods page on that page and white elsewhere, so
        // the two-unit band blends with the page below it.
        progressHost.setBackgroundColor(title.equals("好物") ? 0xffebedf0 : Color.WHITE);
        shell.addView(progressHost, Ui.lp(this, -1, 2));
        pageProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pageProgress.setIndeterminate(true);
        pageProgress.setIndeterminateTintList(ColorStateList.valueOf(0xff6044ce));
        pageProgress.setVisibility(View.INVISIBLE);
        progressHost.addView(pageProgress, new FrameLayout.LayoutParams(-1, -1));
        catalogScroll = new ScrollView(this);
        catalogScroll.setClipChildren(true);
        catalogScroll.setClipToPadding(true);
        catalogScroll.setElevation(0);
        catalogScroll.setTranslationZ(0);
        catalogScroll.setVerticalScrollBarEnabled(false);
        catalogScroll.addView(content);
        shell.addView(catalogScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Normal pages get the bottom tab bar with home, goods or library selected. Standalone
        // search, product search and the ranking page do not.
        if (!getIntent().getBooleanExtra(EXTRA_SEARCH, false) && !isProductSearch() && !title.equals("下载排行")) {
            int tab = homePage ? 0 : title.equals("好物") ? 3 : 1;
            OldBoxUi.tabs(this, shell, tab,
                () -> GameShellActivity.navigate(this, 0),
                () -> GameShellActivity.navigate(this, 1),
                () -> GameShellActivity.navigate(this, 2),
                () -> GameShellActivity.navigate(this, 3),
                () -> GameShellActivity.navigate(this, 4));
        }
        // A standalone catalogue search page still shows the tab bar, with the library tab
        // selected.
        if (getIntent().getBooleanExtra(EXTRA_SEARCH, false) && searchPage)
            OldBoxUi.tabs(this, shell, 1,
                () -> GameShellActivity.navigate(this, 0),
                () -> GameShellActivity.navigate(this, 1),
                () -> GameShellActivity.navigate(this, 2),
                () -> GameShellActivity.navigate(this, 3),
                () -> GameShellActivity.navigate(this, 4));
        GameUi.style(this); Ui.statusBar(this, Color.WHITE); LinearLayout row = Ui.row(this);
        GameUi.headerBar(this, row);
        // Home, library and goods are top-level pages and use the larger header title size; every
        // other page uses the subpage size.
        boolean openingPage = homePage || title.equals("游戏库") || title.equals("好物");
        TextView name = Ui.text(this, homePage ? "精选" : title, openingPage ? GameUi.HEADER_TITLE_SP : GameUi.SUBPAGE_TITLE_SP,
            0xff211d32, true); LinearLayout titleColumn = Ui.col(this);
        titleColumn.addView(name);
        ImageView back = new ImageView(this);
        // Only a company page reached with an id and the ranking page get a back arrow, and it
        // goes through onBackPressed so the same routing applies.
        if ((companyId > 0 && title.equals("公司主页")) || title.equals("下载排行")) {
            back.setImageResource(R.drawable.game_line_back);
            back.setScaleType(ImageView.ScaleType.CENTER);
            row.addView(back, Ui.lp(this, 36, 44));
            back.setContentDescription("返回");
            back.setOnClickListener(view -> onBackPressed());
        }
        row.addView(titleColumn, new LinearLayout.LayoutParams(0, -2, 1));
        titleColumn.setGravity(Gravity.START);
        // Cleared on every rebuild, so companyGrid only writes to a subtitle that belongs to the
        // current library page.
        libraryCount = null;
        if (title.equals("游戏库") && companyId == 0) {
            titleColumn.addView(libraryCount = GameUi.headerSubtitle(this, "按公司浏览游戏与应用"));
        } else if (homePage) {
            titleColumn.addView(GameUi.headerSubtitle(this, "发现新上架与热门应用"));
        } else if (title.equals("好物")) {
            titleColumn.addView(GameUi.headerSubtitle(this, "浏览精选好物"));
        }
        if (homePage) {
            TextView library = Ui.button(this, "游戏库 ›", false, () -> {
                // When this activity runs inside GameShellActivity, the shell switches to its
                // library tab; run on its own, the library is rebuilt here with a cleared filter.
                if (getParent() instanceof GameShellActivity)
                    ((GameShellActivity) getParent()).select(1);
                else {
                    companyId = 0; query = ""; showGames(1);
                }
            });
            library.setBackgroundColor(Color.TRANSPARENT);
            Ui.pad(library, 12, 8, 0, 8);
            row.addView(library);
        }
        // The library and company pages show an avatar at the end of the header, which
        // GameAvatars.bind fills.
        if (title.equals("游戏库") || title.equals("公司主页")) {
            ImageView avatar = new ImageView(this);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            PolishUi.surface(this, avatar, 18, 0);
            LinearLayout.LayoutParams avatarParams = Ui.lp(this, 36, 36);
            avatarParams.setMarginStart(Ui.d(this, 10));
            row.addView(avatar, avatarParams);
            GameAvatars.bind(avatar);
        }
        // Header belongs to the fixed frame; only page cards enter the scroll view.
        if (!searchPage) fixedHeader.addView(row);

        // The search row appears on search pages and on the library. On the library it is only a
        // shortcut that opens the search page.
        if (searchPage || title.equals("游戏库")) {
            LinearLayout searchRow = Ui.row(this);
            searchRow.setGravity(Gravity.CENTER_VERTICAL);
            EditText search = new EditText(this); search.setSingleLine(true);
            search.setTextSize(14); search.setText(query);
            search.setHint(isProductSearch() ? "搜索心仪好物" : "搜索公司或应用");
            search.setHintTextColor(0xff727584);
            Drawable searchIcon = getDrawable(R.drawable.game_line_search).mutate();
            searchIcon.setTint(0xff191919);
            searchIcon.setBounds(0, 0, Ui.d(this, 18), Ui.d(this, 18));
            search.setCompoundDrawablesRelative(searchIcon, null, null, null);
            search.setCompoundDrawablePadding(Ui.d(this, 8));
            // Outside the search page the field cannot take focus, so a tap reaches the click
            // listener and opens search instead of the keyboard.
            search.setFocusable(searchPage);
            if (!searchPage) search.setOnClickListener(view -> openCatalogSearch());
            search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            Ui.pad(search, 14, 8, 14, 8);
            LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(
                0, Ui.d(this, 42), 1);
            // On the search page the field sits in a rounded box with a microphone button, and
            // both feed submitSearch.
            if (searchPage) {
                LinearLayout box = Ui.row(this);
                box.setGravity(Gravity.CENTER_VERTICAL);
                Ui.round(box, 0xffededf0, 22);
                search.setBackground(null);
                Ui.pad(search, 14, 8, 0, 8);
                box.addView(search, new LinearLayout.LayoutParams(0, -1, 1));
                ImageButton mic = new ImageButton(this);
                mic.setImageResource(R.drawable.game_line_microphone);
                mic.setScaleType(ImageView.ScaleType.CENTER);
                mic.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18000000),
                    null, new ColorDrawable(Color.WHITE)));
                mic.setContentDescription("语音搜索");
                mic.setOnClickListener(view -> startVoiceSearch(this::submitSearch));
                box.addView(mic, Ui.lp(this, 44, -1));
                searchRow.addView(box, searchLp);
            } else {
                Ui.round(search, 0xffededf0, 22);
                searchRow.addView(search, searchLp);
            }
            // Shared by the keyboard action. Outside search it only opens the search page; on the
            // search page it hides the keyboard and rebuilds results for the trimmed text.
            Runnable searchAction = () -> {
                if (!searchPage) openCatalogSearch();
                else {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(search.getWindowToken(), 0);
                    submitSearch(search.getText().toString().trim());
                }
            };
            if (searchPage) {
                ImageView close = new ImageView(this);
                close.setImageResource(R.drawable.game_line_close);
                close.setScaleType(ImageView.ScaleType.CENTER);
                GradientDrawable closeBackground = new GradientDrawable();
                closeBackground.setShape(GradientDrawable.OVAL);
                closeBackground.setColor(0xfff8f8fa);
                closeBackground.setStroke(Ui.d(this, 1), 0xffe8e8ed);
                close.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18000000),
                    closeBackground, null));
                close.setFocusable(true);
                close.setContentDescription("关闭搜索");
                LinearLayout.LayoutParams closeParams = Ui.lp(this, 44, 44);
                closeParams.setMarginStart(Ui.d(this, 8));
                searchRow.addView(close, closeParams);
                close.setOnClickListener(view -> {
                    // Inside GameShellActivity the shell closes its embedded search; on its own
                    // the activity finishes.
                    if (getParent() instanceof GameShellActivity)
                        ((GameShellActivity) getParent()).closeGameSearch(false);
                    else finish();
                });
                // A hardware Enter arrives as both key down and key up. The down event is consumed
                // without acting and only the up submits, so one press runs one search. Editor
                // actions other than search or done return false and get default handling.
                search.setOnEditorActionListener((v, action, event) -> {
                    boolean enter = event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                    if (enter && event.getAction() != KeyEvent.ACTION_UP) return true;
                    if (!enter && action != EditorInfo.IME_ACTION_SEARCH
                            && action != EditorInfo.IME_ACTION_DONE)
                        return false;
                    searchAction.run();
                    return true;
                });
            }
            LinearLayout searchHolder = Ui.col(this);
            Ui.pad(searchHolder, 0, 6, 0, 0);
            fixedHeader.addView(searchHolder, Ui.lp(this, -1, -2));
            searchHolder.addView(searchRow, Ui.lp(this, -1, -2));
            // Focus goes to the field only when there is no query yet, so a page that already
            // shows results opens without the cursor waiting in the box.
            if (searchPage && query.isEmpty()) search.requestFocus();
            // On the library page the search field moves into the title row once the list scrolls.
            if (title.equals("游戏库")) expandSearch = () -> {
                int scroll = catalogScroll.getScrollY();
                if (scroll > Ui.d(this, 80) && searchRow.getParent() == searchHolder) {
                    searchHolder.removeView(searchRow); searchHolder.setVisibility(View.GONE);
                    // The title column drops its weight while the search row sits beside it, so
                    // the row takes the remaining width.
                    titleColumn.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, -2, 1);
                    sp.setMarginStart(Ui.d(this, 8));
                    row.addView(searchRow, row.indexOfChild(titleColumn) + 1, sp);
                } else if (scroll < Ui.d(this, 28)
                        && searchRow.getParent() == row) {
                    row.removeView(searchRow);
                    titleColumn.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
                    searchHolder.setVisibility(View.VISIBLE);
                    searchHolder.addView(searchRow, Ui.lp(this, -1, -2));
                }
            };
        }
    }

    /**
     * The flags are set before heading() because it reads them. The banner gallery and featured ad
     * slot are added at once, and the rest of the page follows when the index request returns.
     */
    private void showHome() {
        searchPage = false; homePage = true; heading("星河应用");
        // With no banner data the gallery is skipped and bannerGallery stays null, which keeps the
        // carousel idle.
        JSONArray banners = HomeBanners.online();
        if (banners != null && banners.length() > 0) {
            HorizontalScrollView gallery = new HorizontalScrollView(this);
            bannerGallery = gallery;
            // Position 1 is the first real banner, because the strip starts with a copy of the
            // last one.
            bannerCount = banners.length(); bannerIndex = 1; startCarousel();
            gallery.setHorizontalScrollBarEnabled(false); gallery.setClipToPadding(false);
            // Posted so the jump to the first real slide happens after layout, when the scroll
            // range exists.
            gallery.post(() -> gallery.scrollTo(Ui.d(this, 312), 0));
            // The slides are wrapped with a copy at each end; jump back when an end copy is reached.
            gallery.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
                // With 3 banners the strip is [last, first, second, last, first]. Reaching x of 4
                // × 312 lands on the trailing copy of the first banner and jumps to 312; reaching
                // 0 lands on the leading copy of the last banner and jumps to 3 × 312.
                int card = Ui.d(this, 312);
                if (x >= card * (bannerCount + 1)) {
                    bannerIndex = 1; gallery.scrollTo(card, 0);
                } else if (x == 0) {
                    bannerIndex = bannerCount; gallery.scrollTo(card * bannerCount, 0);
                } else {
                    // Between the copies, the nearest slide becomes the current position, never
                    // below 1, so the carousel continues from wherever the user left it.
                    bannerIndex = Math.max(1, Math.round(x / (float) Ui.d(this, 312)));
                }
            });
            // Pads both sides by half the screen width left over after Ui.d(this, 324), so a slide
            // sits near the middle; the inset is clamped to 0 on narrow screens.
            int inset = Math.max(0, (getResources().getDisplayMetrics().widthPixels
                - Ui.d(this, 324)) / 2);
            gallery.setPadding(inset, 0, inset, 0);
            LinearLayout slides = Ui.row(this);
            gallery.addView(slides);
            LinearLayout.LayoutParams galleryParams = Ui.lp(this, -1, -2);
            galleryParams.setMargins(0, Ui.d(this, 4), 0, Ui.d(this, 14));
            content.addView(gallery, galleryParams);
            // Builds length plus 2 slides. The index (length + i − 1) % length gives the last
            // banner for i = 0, then banners 0 to length − 1, then banner 0 again; with 3 banners
            // i runs 0..4 and picks 2, 0, 1, 2, 0.
            for (int i = 0; i < banners.length() + 2; i++) {
                JSONObject item = banners.optJSONObject(
                    (banners.length() + i - 1) % banners.length());
                if (item == null) continue;
                ImageView cover = new ImageView(this);
                cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cover.setContentDescription("精选推荐" + (i + 1));
                PolishUi.surface(this, cover, 18, 2);
                LinearLayout.LayoutParams slideParams = Ui.lp(this, 300, 180);
                slideParams.rightMargin = Ui.d(this, 12);
                slides.addView(cover, slideParams);
                LegacyImages.load(cover, item.optString("icon"));
            }
        }
        GameAdSlots.add(this, content, "game_featured_banner", false);
        // The index response fills content in a fixed order: the notice reminder, new apps, a feed
        // ad slot, then the hot list.
        request("/Public/BoxIndex", new JSONObject(), data -> {
            showNoticeReminder();
            featuredApps(data.optJSONArray("newList"));
            GameAdSlots.add(this, content, "game_featured_feed", true);
            popularGames("热门下载", data.optJSONArray("hotList"));
        });
    }

    /**
     * A tappable notice card that opens LegacyWalletActivity with the announcements extra set.
     */
    private void showNoticeReminder() {
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        Ui.pad(row, 12, 10, 12, 10);
        Ui.round(row, 0xffffffff, 12);
        TextView tag = Ui.text(this, "公告", 11, 0xff6044ce, true);
        Ui.pad(tag, 7, 4, 7, 4);
        Ui.round(tag, 0xffeee9ff, 6);
        row.addView(tag);
        TextView text = Ui.text(this, "请留意「我的」里的公告，以免错过重要消息。",
            12, 0xff6b657c, false);
        LinearLayout.LayoutParams textParams =
            new LinearLayout.LayoutParams(0, -2, 1);
        textParams.setMarginStart(Ui.d(this, 10));
        row.addView(text, textParams);
        content.addView(row, Ui.lp(this, -1, -2));
        row.setOnClickListener(view -> startActivity(new Intent(
            this, LegacyWalletActivity.class)
            .putExtra("announcements", true)));
    }

    /**
     * Library entry point. With no company and no query it shows the company grid. With a company
     * it shows the intro and that company's full game list. With a query it pages search results
     * as the user scrolls.
     */
    private void showGames(int page) {
        searchPage = false; homePage = false;
        heading(companyId > 0 ? "公司主页" : "游戏库");
        // Paging state is reset for the new page, so loadMoreGames starts again at page 1.
        loadingGames = false; hasMoreGames = true; nextGamePage = 1;
        catalogScroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            expandSearch.run();
            // More results are requested only while scrolling down, and only once the bottom of
            // the viewport is within Ui.d(this, 240) of the end of content.
            if (y > oldY && y + catalogScroll.getHeight()
                    >= content.getHeight() - Ui.d(this, 240)) loadMoreGames();
        });
        if (companyId == 0 && query.isEmpty()) { companyGrid(); return; }
        if (companyId > 0) {
            request("/Public/GetCompanyDetail", LegacyApi.args("id", companyId), this::companyIntro);
            // A company page fetches every page up front through loadCompanyGroup, so hasMoreGames
            // is cleared to stop the scroll listener from paging as well.
            hasMoreGames = false; LinearLayout games = Ui.col(this);
            content.addView(games, Ui.lp(this, -1, -2)); loadCompanyGroup(games, companyId, 1, new JSONArray(), true);
        } else loadMoreGames();
    }

    /**
     * Inside GameShellActivity the shell opens its own search; on its own a new instance of this
     * activity is started with EXTRA_SEARCH.
     */
    private void openCatalogSearch() {
        if (getParent() instanceof GameShellActivity)
            ((GameShellActivity) getParent()).openGameSearch();
        else startActivity(
            new Intent(this, LegacyCatalogActivity.class).putExtra(EXTRA_SEARCH, true));
    }

    /**
     * Does nothing when the plain library is already showing; otherwise clears the company and
     * query and rebuilds the library.
     */
    void resetGameLibrary() {
        if (companyId == 0 && query.isEmpty() && !companiesPage) return;
        companyId = 0; query = ""; showGames(1);
    }

    /**
     * Hook run on every library scroll; heading() resets it to a no-op, and only the library page
     * replaces it.
     */
    private Runnable expandSearch = () -> { };
    /**
     * Auto-advance for the featured gallery, whose cards are repeated five times. Each tick first
     * jumps without animation to the same offset inside the second copy, then animates one card
     * forward, so the scroll position never reaches the end of the strip.
     */
    private final Runnable advanceFeatured = new Runnable() {
        @Override public void run() {
            HorizontalScrollView gallery = featuredGallery;
            if (!resumed || !homePage || gallery == null || !gallery.isShown()
                    || featuredPeriod <= 0) return;
            // With step 154 and 4 apps the period is 616. At scrollX 1300, floorMod gives 68 and
            // target is 684; 684 / 154 is 4, so the gallery animates to 5 × 154 = 770.
            int target = featuredPeriod
                + Math.floorMod(gallery.getScrollX(), featuredPeriod);
            gallery.scrollTo(target, 0);
            gallery.smoothScrollTo((target / featuredStep + 1) * featuredStep, 0);
            bannerClock.postDelayed(this, 3000);
        }
    };

    /**
     * Removing first keeps a single pending tick; with no gallery or a zero period, nothing is
     * scheduled.
     */
    private void scheduleFeatured() {
        bannerClock.removeCallbacks(advanceFeatured);
        if (resumed && featuredGallery != null && featuredPeriod > 0)
            bannerClock.postDelayed(advanceFeatured, 3000);
    }

    /**
     * Starts a new instance of this activity in product-search mode, optionally opening voice
     * input as soon as it appears.
     */
    void openProductSearch(boolean voice) {
        startActivity(new Intent(this, LegacyCatalogActivity.class)
            .putExtra(EXTRA_PRODUCT_SEARCH, true)
            .putExtra(EXTRA_START_VOICE, voice));
    }
    private boolean isProductSearch() {
        return getIntent().getBooleanExtra(EXTRA_PRODUCT_SEARCH, false);
    }

    /**
     * Stores the text and rebuilds the whole search page, so results always match the current
     * query.
     */
    private void submitSearch(String text) {
        query = text;
        if (isProductSearch()) showProductSearch();
        else showCatalogSearch();
    }

    /**
     * Product search delegates the results to GameProducts, which receives content and the current
     * query.
     */
    private void showProductSearch() {
        homePage = false; searchPage = true;
        heading("搜索好物"); new GameProducts(this, content, query);
    }

    /**
     * Asks for a single free-form Chinese result. The callback is bound to the page generation at
     * launch, so a result that arrives after the page has changed is dropped.
     */
    void startVoiceSearch(Consumer<String> output) {
        Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        try {
            int owner = generation;
            voiceSearchResult = text -> {
                if (owner == generation) output.accept(text);
            };
            startActivityForResult(speech, REQUEST_VOICE_SEARCH);
        } catch (ActivityNotFoundException ignored) {
            voiceSearchResult = null;
            Toast.makeText(this, "当前设备未提供语音识别，请使用键盘搜索",
                Toast.LENGTH_SHORT).show();
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != REQUEST_VOICE_SEARCH) return;
        // The callback is taken and cleared before any check, so each launch delivers at most one
        // result, and a cancelled result leaves nothing behind.
        Consumer<String> consumer = voiceSearchResult; voiceSearchResult = null;
        if (result != RESULT_OK || data == null || consumer == null) return;
        ArrayList<String> spoken =
            data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // Only the first recognizer candidate is used, after trimming; empty or missing results
        // are ignored.
        if (spoken == null || spoken.isEmpty() || spoken.get(0) == null) return;
        String text = spoken.get(0).trim();
        if (!text.isEmpty()) consumer.accept(text);
    }

    /**
     * Companies are matched on the client first, then a second request adds either the hot list
     * (empty query) or matching apps. Both are chained so they appear below the company strip.
     */
    private void showCatalogSearch() {
        homePage = false; searchPage = true; companyId = 0; heading("搜索");
        // An empty keyword matches every company because any string contains the empty string.
        String keyword = query.toLowerCase(Locale.ROOT);
        OldBoxUi.title(this, content, "公司搜索");
        // Loads up to 500 companies from the first page and filters them here instead of on the
        // server.
        request("/Public/GetCompanyData", LegacyApi.args(
            "page", 1, "size", 500, "status", 1), companies -> {
            JSONArray data = companies.optJSONArray("List");
            List<JSONObject> matches = new ArrayList<>();
            if (data != null) for (int i = 0; i < data.length(); i++) {
                JSONObject company = data.optJSONObject(i);
                if (company == null) continue;
                // Matching runs against the display name, full name and name fields joined
                // together and lower-cased, so a hit in any one of them counts.
                String value = (companyName(company) + " "
                    + company.optString("companyName") + " "
                    + company.optString("name")).toLowerCase(Locale.ROOT);
                if (value.contains(keyword)) matches.add(company);
            }
            if (matches.isEmpty()) {
                TextView empty = Ui.text(this, "没有找到相关公司", 12, 0xff6b657c, false);
                Ui.pad(empty, 8, 8, 8, 8); content.addView(empty);
            } else {
                // The strip period is one copy of the tiles: each match takes tileWidth plus gap,
                // so 5 matches give a period of 5 × (tileWidth + gap).
                int tileWidth = Ui.d(this, 112), gap = Ui.d(this, 8);
                CompanyStrip strip = new CompanyStrip(false,
                    matches.size() * (tileWidth + gap));
                strip.setHorizontalScrollBarEnabled(false);
                LinearLayout row = Ui.row(this); row.setBaselineAligned(false);
                Ui.pad(row, 0, 4, 0, 8); strip.addView(row);
                int screenWidth = getResources().getDisplayMetrics().widthPixels
                    - Ui.d(this, 24);
                int stripWidth = matches.size() * (tileWidth + gap);
                // Repeat the tiles when they overflow so the strip can loop seamlessly.
                int cycles = stripWidth >= screenWidth ? 3 : 1;
                for (int cycle = 0; cycle < cycles; cycle++)
                    for (JSONObject company : matches) {
                        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(
                            tileWidth, Ui.d(this, 42));
                        tileParams.setMarginEnd(gap); row.addView(companyTile(company), tileParams);
                    }
                content.addView(strip, Ui.lp(this, -1, -2));
            }
            if (keyword.isEmpty()) request("/Public/BoxIndex", new JSONObject(),
                index -> popularGames("热门游戏", index.optJSONArray("hotList")));
            else request("/Public/GetAllGame", LegacyApi.args(
                "page", 1, "size", 10, "status", 1, "name", query),
                results -> section("应用结果", results.optJSONArray("List")));
        });
    }

    /**
     * Walks the view tree from the given root and relabels every TextView whose tag is an app JSON
     * object, as set by appCards and gameRows. The label is update, open or download, decided the
     * same way as when the button was created.
     */
    private void refreshAppActions(View view) {
        Object tag = view.getTag();
        if (view instanceof TextView && tag instanceof JSONObject) {
            JSONObject item = (JSONObject)tag;
            boolean opens = getPackageManager().getLaunchIntentForPackage(
                item.optString("packageName")) != null;
            ((TextView)view).setText(needsUpdate(this, item) ? "更新"
                : opens ? "打开" : "下载");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++)
                refreshAppActions(group.getChildAt(i));
        }
    }

    /**
     * Decides whether an installed app is older than the catalogue entry. Without a download URL
     * there is nothing to install, so the answer is false.
     */
    static boolean needsUpdate(Context context, JSONObject item) {
        if (item.optString("downloadUrl").trim().isEmpty()) return false;
        try {
            // getPackageInfo throws when the package is not installed; the catch below turns that
            // into false.
            PackageInfo info = context.getPackageManager().getPackageInfo(
                item.optString("packageName"), 0);
            String installedUrl = LegacyDownloadsActivity.installedDownloadUrl(
                context, item.optString("packageName"));
            // When the catalogue gives a positive versionCode, only the numeric codes are
            // compared; on API 28 and later the long version code is used.
            long remoteCode = item.optLong("versionCode", 0);
            if (remoteCode > 0) {
                long localCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
                return remoteCode > localCode;
            }
            // Without a version code, compare dotted version names part by part.
            String remote = gameVersion(item).replaceFirst("^[vV]", "");
            String local = info.versionName;
            if (local != null && remote.matches("[0-9]+(\\.[0-9]+)*")
                    && local.matches("[0-9]+(\\.[0-9]+)*")) {
                String[] remoteParts = remote.split("\\.");
                String[] localParts = local.split("\\.");
                // Missing parts count as 0, so "1.2" equals "1.2.0". "1.10" against "1.9" compares
                // 10 with 9 and reports an update. Equal versions fall through to false.
                for (int i = 0; i < Math.max(remoteParts.length, localParts.length); i++) {
                    long remoteValue = i < remoteParts.length
                        ? Long.parseLong(remoteParts[i]) : 0;
                    long localValue = i < localParts.length
                        ? Long.parseLong(localParts[i]) : 0;
                    if (remoteValue != localValue) return remoteValue > localValue;
                }
            } else if (!installedUrl.isEmpty()) {
                // Otherwise a different download URL than the installed one means an update.
                return !installedUrl.equals(item.optString("downloadUrl"));
            }
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * Subtitle shown under app names: the download count, prefixed by the version and a separator
     * when one is known, e.g. "v1.2 | 35 次下载".
     */
    static String gameMetadata(JSONObject item) {
        String downloads = item.optString("downloadNum", "0") + " 次下载";
        String version = gameVersion(item);
        return version.isEmpty() ? downloads : version + " | " + downloads;
    }

    // Falls back to the version in the APK file name when no version name is given.
    static String gameVersion(JSONObject item) {
        // When versionName is empty, the last path segment of downloadUrl is tried against
        // APK_VERSION.
        String value = item.optString("versionName").trim();
        if (value.isEmpty()) {
            String fileName = Uri.parse(item.optString("downloadUrl")).getLastPathSegment();
            if (fileName != null) {
                Matcher match = APK_VERSION.matcher(fileName);
                if (match.find()) value = match.group(1);
            }
        }
        // A version without a leading v or V gets "v" prepended, so "2.0" and "v2.0" display the
        // same; an empty value stays empty.
        return value.isEmpty() || value.startsWith("v") || value.startsWith("V") ? value
            : "v" + value;
    }

    private void featuredApps(JSONArray values) {
        // The new-app list is the only caller that uses the horizontal, auto-advancing layout.
        appCards(content, "新上架", values, true);
    }

    /**
     * The gallery that advanceFeatured moves; heading() clears it, and only a horizontal appCards
     * call sets it.
     */
    private HorizontalScrollView featuredGallery;
    /**
     * featuredStep is one card plus its end margin; featuredPeriod is the width of one copy of all
     * cards, or 0 when wrapping is disabled.
     */
    private int featuredStep, featuredPeriod;
    /**
     * Renders app cards either in a horizontal, wrapping gallery or in a two-column grid. Each
     * card opens the detail page, and its action button launches, updates or downloads the app.
     */
    private void appCards(LinearLayout page, String title, JSONArray values, boolean horizontal) {
        if (values == null || values.length() == 0) return;
        OldBoxUi.title(this, page, title);
        // Auto-advance pauses while a finger is down on the gallery and is rescheduled on release
        // or cancel, so it does not fight a drag.
        HorizontalScrollView horizontalScroll = new HorizontalScrollView(this) {
            @Override public boolean dispatchTouchEvent(MotionEvent event) {
                int action = event.getActionMasked();
                if (horizontal && action == MotionEvent.ACTION_DOWN)
                    bannerClock.removeCallbacks(advanceFeatured);
                else if (horizontal && (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL)) scheduleFeatured();
                return super.dispatchTouchEvent(event);
            }
        };
        horizontalScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout outerRow = null,
            horizontalRow = Ui.row(this);
        horizontalScroll.addView(horizontalRow);
        List<JSONObject> apps = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.optJSONObject(i);
            if (item != null) apps.add(item);
        }
        if (horizontal) {
            featuredGallery = horizontalScroll;
            featuredStep = Ui.d(this, 144) + Ui.d(this, 10);
            // With one app the period is 0, so the cards are not repeated and advanceFeatured
            // never runs.
            featuredPeriod = apps.size() > 1 ? apps.size() * featuredStep : 0;
        }
        if (horizontal) page.addView(horizontalScroll, Ui.lp(this, -1, -2));
        // The auto-scrolling gallery repeats its cards so it can wrap around.
        int cycles = horizontal && featuredPeriod > 0 ? 5 : 1;
        for (int index = 0; index < apps.size() * cycles; index++) {
            JSONObject item = apps.get(index % apps.size());
            LinearLayout card = Ui.col(this); Ui.pad(card, 14, 14, 14, 14);
            PolishUi.surface(this, card, 18, 0);
            LinearLayout.LayoutParams lp = horizontal
                ? Ui.lp(this, 144, -2)
                : new LinearLayout.LayoutParams(0, -2, 1);
            // Horizontal cards all get an end gap; in the grid only the left card of each pair
            // does.
            if (horizontal || index % 2 == 0) lp.setMarginEnd(Ui.d(this, 10));
            lp.bottomMargin = Ui.d(this, 12);
            if (horizontal)
                horizontalRow.addView(card, lp);
            else {
                // Even indexes start a new two-cell row.
                if (index % 2 == 0) {
                    outerRow = Ui.row(this);
                    outerRow.setBaselineAligned(false);
                    page.addView(outerRow, Ui.lp(this, -1, -2));
                }
                outerRow.addView(card, lp);
                // An odd total leaves the last row half full, so a weighted empty view fills the
                // second cell and keeps the last card at half width.
                if (index + 1 == apps.size() && index % 2 == 0)
                    outerRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            }
            card.setOnClickListener(view ->
                GameAppDetailActivity.open(this, item));

            ImageView icon = new ImageView(this);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            PolishUi.surface(this, icon, 16, 0);
            card.addView(icon, Ui.lp(this, 64, 64));
            LegacyImages.load(icon, item.optString("icon"));
            Ui.gap(card, 12);
            TextView name = Ui.text(this, item.optString("name"),
                14, 0xff211d32, true);
            name.setLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(name);
            Ui.gap(card, 5);
            card.addView(Ui.text(this, gameMetadata(item),
                11, 0xff6b657c, false));
            Ui.gap(card, 10);
            // Computed once for the initial label and style; the click handler checks again
            // because the app may have been installed since.
            boolean openable = getPackageManager()
                .getLaunchIntentForPackage(item.optString("packageName")) != null;
            // Launches the app when it is installed and current. Otherwise it queues a download,
            // and only when queuing succeeds does it report the download to the server on the
            // worker thread, ignoring failures there.
            View.OnClickListener action = view -> {
                try {
                    String packageName = item.optString("packageName");
                    PackageManager manager = getPackageManager();
                    if (manager.getLaunchIntentForPackage(packageName) != null
                            && !needsUpdate(this, item)) {
                        startActivity(manager.getLaunchIntentForPackage(packageName));
                        return;
                    }
                    if (LegacyDownloadsActivity.enqueue(this,
                            item.optString("downloadUrl"), item.optString("name"),
                            packageName, item.optString("icon"), gameVersion(item)))
                        worker.execute(() -> {
                            try { LegacyApi.publicCall(this, "Public/DownloadGame",
                                LegacyApi.args("id", item.optLong("id"),
                                    "companyId", item.optLong("companyId")));
                            } catch (Exception ignored) { }
                        });
                } catch (Exception exception) {
                    Toast.makeText(this, "暂时无法打开应用",
                        Toast.LENGTH_SHORT).show();
                }
            };
            // The Ui.button callback has no view to pass, so it calls the same listener with null,
            // which the listener never reads.
            TextView button = Ui.button(this,
                needsUpdate(this, item) ? "更新" : openable ? "打开" : "下载",
                false, () -> action.onClick(null));
            DownloadButton.bind(this, button, button, item, action);
            GameAppDetailActivity.styleAppAction(button, openable, false);
            // The tag lets refreshAppActions relabel this button after the activity resumes.
            button.setTag(item);
            button.setGravity(Gravity.CENTER);
            card.addView(button, Ui.lp(this, -1, 36));
        }
        if (horizontal && featuredPeriod > 0) {
            // Only the gallery that is still current is moved; heading() clears featuredGallery,
            // so a page replaced before this post runs is left alone.
            horizontalScroll.post(() -> { if (horizontalScroll == featuredGallery)
                horizontalScroll.scrollTo(featuredPeriod, 0);
            });
            scheduleFeatured();
        }
    }

    /**
     * Library landing page. A request for up to 500 companies fills the total-count subtitle, up
     * to three auto-scrolling strips of company tiles, then the per-company game sections.
     */
    private void companyGrid() {
        OldBoxUi.title(this, content, "合作公司");
        request("/Public/GetCompanyData", LegacyApi.args("page", 1,
            "size", 500, "status", 1), object -> {
            JSONArray companies = object.optJSONArray("List");
            // A missing list counts as zero companies, which produces no strips and the empty
            // state in groupedGames.
            int partnerCount = companies == null ? 0 : companies.length();
            int totalGames = 0;
            for (int i = 0; i < partnerCount; i++) {
                JSONObject partner = companies.optJSONObject(i);
                if (partner != null) totalGames += partner.optInt("gameNum");
            }
            if (libraryCount != null)
                libraryCount.setText(totalGames + " 款游戏");
            int screenWidth = getResources().getDisplayMetrics().widthPixels
                - Ui.d(this, 24);
            // Sized so about 4.3 tiles fit in the strip width, leaving part of a fifth tile
            // visible; the width never drops below Ui.d(this, 96).
            int tileWidth = Math.max(Ui.d(this, 96),
                screenWidth * 10 / 43 - Ui.d(this, 8));
            int tileGap = Ui.d(this, 8);
            // Up to three strips of five companies; the last strip takes the remainder.
            for (int row = 0; row < 3 && row * 5 < partnerCount; row++) {
                int start = row * 5;
                int end = row == 2 ? partnerCount : Math.min(start + 5, partnerCount);
                LinearLayout tiles = Ui.row(this);
                tiles.setBaselineAligned(false);
                Ui.pad(tiles, 0, 3, 0, 7);
                int rowWidth = (end - start) * (tileWidth + tileGap);
                // Even strips step the scroll position backwards and odd ones forwards, so
                // neighbouring strips drift opposite ways.
                CompanyStrip scroller = new CompanyStrip(row % 2 == 0, rowWidth);
                scroller.setHorizontalScrollBarEnabled(false);
                scroller.addView(tiles);
                int cycles = rowWidth >= screenWidth ? 3 : 1;
                for (int cycle = 0; cycle < cycles; cycle++)
                for (int index = start; index < end; index++) {
                    JSONObject item = companies.optJSONObject(index);
                    // A null list entry still takes a slot as a blank view, so the strip width
                    // matches rowWidth.
                    View tile = item == null ? new View(this) : companyTile(item);
                    LinearLayout.LayoutParams tileParams = new LinearLayout
                        .LayoutParams(tileWidth, Ui.d(this, 39));
                    tileParams.setMarginEnd(tileGap);
                    tiles.addView(tile, tileParams);
                }
                content.addView(scroller, Ui.lp(this, -1, -2));
            }
            groupedGames(companies);
        });
    }

    /**
     * Count shown on company tiles. A nonzero gameNum is returned unchanged; a zero or missing
     * count is replaced only for the listed ids, and any other id stays 0.
     */
    private static int partnerDisplayCount(JSONObject company) {
        // Known counts for some companies whose data reports no game count.
        int count = company.optInt("gameNum");
        if (count != 0) return count;
        switch (company.optString("id")) {
            case "3": return 6;
            case "6": return 4;
            case "9": return 3;
            case "10": case "17": case "18": return 10;
            default: return count;
        }
    }

    /**
     * Compact company tile with logo, short name and app count; tapping it opens that company's
     * page within this activity.
     */
    private LinearLayout companyTile(JSONObject company) {
        LinearLayout tile = Ui.row(this); tile.setBaselineAligned(false);
        tile.setGravity(Gravity.CENTER_VERTICAL); Ui.pad(tile, 7, 0, 5, 0);
        Ui.round(tile, 0xffffffff, 12);
        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tile.addView(logo, Ui.lp(this, 21, 21));
        LegacyImages.load(logo, company.optString("logo"));
        LinearLayout copy = Ui.col(this); Ui.pad(copy, 5, 0, 0, 0);
        tile.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        TextView name = Ui.text(this, companyName(company), 11,
            0xff211d32, true);
        name.setIncludeFontPadding(false); name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END); copy.addView(name);
        TextView count = Ui.text(this,
            partnerDisplayCount(company) + " 款应用", 10, 0xff6b657c, false);
        count.setIncludeFontPadding(false); copy.addView(count);
        tile.setOnClickListener(view -> {
            companyId = company.optLong("id"); query = "";
            showGames(1);
        });
        return tile;
    }

    // Prefers the short company name; the full name is only a fallback.
    private String companyName(JSONObject company) {
        // Tries abbreviation first, then companyName, then a fixed placeholder label.
        return company.optString("abbreviation",
            company.optString("companyName", "游戏主体"));
    }

    /**
     * One card per company with a header and up to four rows of its games per swipe page. Each
     * card loads its own games, and a company whose list comes back empty has its card removed.
     */
    private void groupedGames(JSONArray companies) {
        GameAdSlots.add(this, content, "game_library_feed", true);
        OldBoxUi.title(this, content, "全部游戏");
        if (companies == null || companies.length() == 0) {
            GameUi.empty(this, content, "暂无游戏主体", "稍后刷新再试");
            return;
        }
        List<JSONObject> values = new ArrayList<>();
        for (int i = 0; i < companies.length(); i++) {
            JSONObject company = companies.optJSONObject(i);
            if (company != null) values.add(company);
        }
        // Companies with count 1 render below the others.
        values.sort(Comparator.comparing(
            (JSONObject company) -> company.optInt("gameNum", -1) == 1));
        for (JSONObject company : values) {
            long id = company.optLong("id");
            // Companies without a positive id, or whose count is explicitly 0, are skipped; a
            // missing count is not.
            if (id <= 0 || company.optInt("gameNum", -1) == 0) continue;
            int cover = companyHeaderIllustration(id);
            LinearLayout shell = Ui.col(this); PolishUi.surface(this, shell, 18, 2);
            LinearLayout.LayoutParams shellLp = Ui.lp(this, -1, -2);
            shellLp.bottomMargin = Ui.d(this, 12); content.addView(shell, shellLp);
            LinearLayout section = Ui.row(this);
            section.setGravity(Gravity.CENTER_VERTICAL);
            Ui.pad(section, 14, 12, 14, 12);
            // Companies with an illustration get a flat light header with the picture at its end;
            // the rest get the purple gradient.
            if (cover != 0) Ui.round(section, 0xfff8f7fa, 16);
            else section.setBackground(GameUi.gradient(0xffded1ff, 0xfff2edff, 16, this));
            LinearLayout.LayoutParams sectionLp = Ui.lp(this, -1, -2);
            sectionLp.setMargins(Ui.d(this, 6), Ui.d(this, 6), Ui.d(this, 6),
                Ui.d(this, 4));
            shell.addView(section, sectionLp);
            ImageView logo = new ImageView(this);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            section.addView(logo, Ui.lp(this, 38, 38));
            PolishUi.surface(this, logo, 8, 0);
            LegacyImages.load(logo, company.optString("logo"));
            TextView name = Ui.text(this, companyName(company),
                17, 0xff211d32, true);
            Ui.pad(name, 8, 0, 0, 0);
            LinearLayout names = Ui.col(this);
            section.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
            names.addView(name);
            TextView count = Ui.text(this, company.optInt("gameNum") + " 款应用",
                11, 0xff6b657c, false);
            Ui.pad(count, 8, 2, 0, 0);
            names.addView(count);
            if (cover != 0) {
                ImageView illustration = new ImageView(this);
                illustration.setImageResource(cover);
                illustration.setScaleType(ImageView.ScaleType.FIT_CENTER);
                illustration.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                LinearLayout.LayoutParams coverLp = Ui.lp(this, 76, 48);
                coverLp.setMarginStart(Ui.d(this, 4));
                coverLp.setMarginEnd(Ui.d(this, 8));
                section.addView(illustration, coverLp);
            }
            section.addView(Ui.text(this, "›", 18, 0xff6b657c, false));
            section.setOnClickListener(view -> {
                companyId = id;
                showGames(1);
            });
            // Starts at page 1 with an empty accumulator; the result is rendered into this card's
            // shell.
            loadCompanyGroup(shell, id, 1, new JSONArray(), false);
        }
    }

    // Fetches all pages of a company's games before rendering them.
    private void loadCompanyGroup(LinearLayout section, long company, int page,
                                  JSONArray merged, boolean companyPage) {
        // Requests pages of 10 and appends each to merged until a page returns fewer than 10
        // items. With 23 games it fetches pages 1, 2 and 3 (10, 10 and 3 items) and renders all 23
        // at once.
        request("/Public/GetAllGame", LegacyApi.args("page", page, "size", 10,
            "status", 1, "name", "", "companyId", company), data -> {
            JSONArray current = data.optJSONArray("List");
            if (current != null) for (int i = 0; i < current.length(); i++)
                merged.put(current.opt(i));
            // Then, on a company page, a non-empty list becomes a two-column card grid and an
            // empty one becomes the company empty state. In the grouped library, a non-empty list
            // becomes swipeable pages of 4 rows and an empty card is removed from content.
            if (current != null && current.length() == 10) loadCompanyGroup(section,
                company, page + 1, merged, companyPage);
            else if (companyPage) if (merged.length() > 0)
                appCards(section, "全部游戏", merged, false);
            else gameRows(section, "全部游戏", merged, true);
            else if (merged.length() > 0)
                pagedGames(section, "", merged, 4);
            else content.removeView(section);
        });
    }

    /**
     * Paging state for query results: a request in flight blocks another, and a short page ends
     * paging.
     */
    private boolean hasMoreGames, loadingGames;
    private int nextGamePage;

    private void loadMoreGames() {
        // Also returns on the plain library, which has no query and so nothing to page.
        if (loadingGames || !hasMoreGames || companyId == 0 && query.isEmpty()) return;
        loadingGames = true; int page = nextGamePage; JSONObject args = LegacyApi.args(
            "page", page, "size", 10, "status", 1, "name", query);
        // A company filter is added only when one is set; the page number is captured so the
        // callback renders the page it asked for.
        try { if (companyId > 0) args.put("companyId", companyId);
        } catch (JSONException error) { throw new IllegalStateException(error); }
        request("/Public/GetAllGame", args, data -> renderGamePage(page,
            data.optJSONArray("List")));
    }

    /**
     * Ends the in-flight flag and advances paging. More pages are expected only when exactly 10
     * items came back, so 10 then 0 needs one extra request that renders nothing.
     */
    void renderGamePage(int page, JSONArray items) {
        loadingGames = false;
        hasMoreGames = items != null && items.length() == 10; nextGamePage = page + 1;
        // Only a later page that comes back empty is dropped silently; page 1 still renders, so an
        // empty first page shows the empty state.
        if (page > 1 && (items == null || items.length() == 0)) return;
        // Only page 1 gets a heading; later pages append rows with no title, so the list reads as
        // one.
        if (companyId > 0) companyGames(page == 1 ? "全部游戏" : "", items);
        else section(page == 1 ? query.isEmpty()
            ? "全部应用" : "搜索结果" : "", items);
    }

    /**
     * Plain list of game rows appended to the page body, with no ranking numbers and the regular
     * empty message.
     */
    private void section(String title, JSONArray items) {
        gameRows(content, title, items, false);
    }

    /**
     * Standalone ranking page; it starts collecting with an insertion-ordered map keyed by game
     * id.
     */
    private void showDownloadRank() {
        homePage = false; searchPage = false;
        heading("下载排行"); loadDownloadRank(1, new LinkedHashMap<>());
    }

    // Collects every game page, then ranks the top 30 by download count.
    private void loadDownloadRank(int page, Map<String, JSONObject> ranked) {
        // Fetches pages of 20. Keying by id means a game repeated across pages is kept once, with
        // the later copy replacing the earlier.
        request("/Public/GetAllGame", LegacyApi.args("page", page, "size", 20,
            "status", 1, "name", ""), data -> {
            JSONArray values = data.optJSONArray("List");
            int before = ranked.size();
            for (int i = 0; values != null && i < values.length(); i++) {
                JSONObject item = values.optJSONObject(i);
                if (item != null) ranked.put(item.optString("id"), item);
            }
            // Continues only when the page was full and added at least one new id, so a server
            // that keeps returning the same page cannot make this loop.
            if (values != null && values.length() == 20 && ranked.size() > before)
                loadDownloadRank(page + 1, ranked);
            else {
                List<JSONObject> sorted = new ArrayList<>(ranked.values());
                // Sorted by download count, highest first, and cut to at most 30; 12 games give
                // all 12.
                sorted.sort(Comparator.comparingLong(
                    (JSONObject item) -> item.optLong("downloadNum")).reversed());
                renderDownloadRank(sorted.subList(0, Math.min(30, sorted.size())));
            }
        });
    }

    /**
     * Builds a podium for the first three, then a numbered list for the rest starting at 4; an
     * empty list shows the regular empty rows.
     */
    private void renderDownloadRank(List<JSONObject> items) {
        if (items.isEmpty()) { section("", new JSONArray()); return; }
        LinearLayout card = GameRefUi.card(this, content, null);
        card.setBackground(GameUi.gradient(0xffede6ff, 0xfffaf8ff, 18, this));
        Ui.pad(card, 10, 10, 10, 10);
        LinearLayout podium = Ui.row(this);
        podium.setGravity(Gravity.BOTTOM); podium.setBaselineAligned(false);
        card.addView(podium, Ui.lp(this, -1, -2));
        int[] backgrounds = {0xffe2d6ff, 0xfffaf8ff, 0xfffaf8ff};
        int[] countColors = {0xff5733bb, 0xff6b657c, 0xff6b657c};
        // Podium order: second, first, third.
        int[] display = {1, 0, 2};
        // Podium columns are laid out second, first, third from the start edge; with only two
        // items, the slot for rank 2 is skipped.
        for (int position = 0; position < 3; position++) {
            int rank = display[position];
            if (rank >= items.size()) continue;
            JSONObject item = items.get(rank);
            LinearLayout column = Ui.col(this);
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            Ui.pad(column, 4, 8, 4, 10);
            // Colours and icon size are indexed by rank, so first place gets the highlighted
            // background and the larger icon wherever its column is placed.
            Ui.round(column, backgrounds[rank], 14);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            // Every column after the first added gets a start margin, whichever rank it holds.
            if (podium.getChildCount() > 0) lp.setMarginStart(Ui.d(this, 6));
            podium.addView(column, lp);
            column.addView(rankMedal(rank), Ui.lp(this, 32, 36));
            Ui.gap(column, 7);
            ImageView icon = new ImageView(this);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            PolishUi.surface(this, icon, 11, 0);
            column.addView(icon, Ui.lp(this, rank == 0 ? 54 : 42,
                rank == 0 ? 54 : 42));
            LegacyImages.load(icon, item.optString("icon"));
            Ui.gap(column, 7);
            TextView name = Ui.text(this, item.optString("name"),
                12, 0xff211d32, true);
            name.setGravity(Gravity.CENTER);
            name.setLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
            column.addView(name, Ui.lp(this, -1, -2));
            TextView count = Ui.text(this, NumberFormat
                .getIntegerInstance().format(item.optLong("downloadNum")) + " 次下载",
                11, countColors[rank], true);
            count.setGravity(Gravity.CENTER);
            column.addView(count, Ui.lp(this, -1, -2));
            column.setOnClickListener(view -> GameAppDetailActivity.open(this, item));
        }
        // Items 4 onward become plain rows whose numbers start at 4, since startRank plus the row
        // index gives 4, 5, 6 and so on.
        if (items.size() > 3) gameRows(content, "全部排名",
            new JSONArray(items.subList(3, items.size())), false, 4);
    }

    /**
     * Medal for ranks 0 to 2 only, since every colour and name array has three entries; the whole
     * medal is read out as one description.
     */
    private View rankMedal(int rank) {
        int[] backs = {0xffffe79a, 0xfff2f5fb, 0xfff7c79f};
        int[] fronts = {0xffe8a723, 0xffa4afc2, 0xffb76b3b};
        int[] labelColors = {0xff663c05, 0xff37445b, 0xff62331f};
        String[] names = {"金牌", "银牌", "铜牌"};
        FrameLayout medal = new FrameLayout(this);
        ImageView ribbon = new ImageView(this);
        ribbon.setImageResource(R.drawable.game_rank_ribbon);
        ribbon.setColorFilter(fronts[rank]);
        medal.addView(ribbon, new FrameLayout.LayoutParams(Ui.d(this, 19),
            Ui.d(this, 16), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        TextView badge = Ui.text(this, String.valueOf(rank + 1), 14,
            labelColors[rank], true);
        badge.setGravity(Gravity.CENTER);
        GradientDrawable background = GameUi.gradient(backs[rank], fronts[rank],
            16, this);
        background.setStroke(Ui.d(this, 1), fronts[rank]);
        badge.setBackground(background);
        medal.addView(badge, new FrameLayout.LayoutParams(Ui.d(this, 27),
            Ui.d(this, 27), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        medal.setContentDescription(names[rank] + "，第 " + (rank + 1) + " 名");
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return medal;
    }

    // Shows the given list first and backfills it with the rank hot list.
    private void popularGames(String title, JSONArray initial) {
        // The host column is added at once, so the later merge can replace its children in place
        // without moving the section.
        LinearLayout games = Ui.col(this); content.addView(games, Ui.lp(this, -1, -2));
        // The given list shows immediately in pages of 5 when it has items; a second request may
        // replace it.
        if (initial != null && initial.length() > 0) pagedGames(games, title, initial, 5);
        request("/Public/GetRankData", new JSONObject(), data -> {
            JSONArray hot = data.optJSONArray("hotList");
            if (hot == null || hot.length() == 0) return;
            JSONArray merged = new JSONArray();
            Set<String> seen = new HashSet<>();
            JSONArray[] sources = {initial, hot};
            for (JSONArray source : sources) if (source != null)
                for (int i = 0; i < source.length(); i++) {
                    JSONObject item = source.optJSONObject(i);
                    // Deduplicated by id, or packageName when id is absent, or name when both are
                    // absent; the given list comes first, so its copy of a duplicate wins.
                    if (item != null && seen.add(item.optString("id",
                            item.optString("packageName",
                                item.optString("name"))))) merged.put(item);
                }
            // When the hot list adds nothing new, the rows already shown stay; otherwise the host
            // is cleared and rebuilt with the merged list.
            if (initial != null && merged.length() <= initial.length()) return;
            games.removeAllViews();
            pagedGames(games, title, merged, 5);
        });
    }

    /**
     * Lists longer than size become a horizontal pager of row groups; shorter ones are plain rows.
     */
    private void pagedGames(LinearLayout page, String title, JSONArray values, int size) {
        if (values == null || values.length() <= size) { gameRows(page, title, values, false); return; }
        if (!title.isEmpty()) OldBoxUi.title(this, page, title);
        int screenWidth = getResources().getDisplayMetrics().widthPixels - Ui.d(this, 24);
        int peekWidth = Math.max(1, screenWidth - Ui.d(this, 42));
        // pages is the index of the last page: 12 items at size 5 give pages 0, 1 and 2, so pages
        // is 2.
        int gap = Ui.d(this, 8), stride = peekWidth + gap, pages = (values.length() - 1) / size;
        HorizontalScrollView slider = new HorizontalScrollView(this) {
            private int currentPage, startX;
            @Override public boolean dispatchTouchEvent(MotionEvent event) {
                int action = event.getActionMasked();
                // Drag start is recorded so the release can tell how far and which way the user
                // moved.
                if (action == MotionEvent.ACTION_DOWN) startX = getScrollX();
                boolean handled = super.dispatchTouchEvent(event);
                // Snap to the next or previous page after a drag; a cancel snaps back.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    int movement = getScrollX() - startX;
                    // A drag of at least Ui.d(this, 12) moves exactly one page in its direction,
                    // clamped to 0..pages. Smaller drags and cancels snap back to the current
                    // page.
                    if (action == MotionEvent.ACTION_UP
                            && Math.abs(movement) >= Ui.d(LegacyCatalogActivity.this, 12))
                        currentPage = Math.max(0, Math.min(pages,
                            currentPage + Integer.signum(movement)));
                    smoothScrollTo(currentPage * stride, 0);
                }
                return handled;
            }
            // Fling is suppressed so only the snapping above moves the pager.
            @Override public void fling(int velocityX) { }
        };
        slider.setHorizontalScrollBarEnabled(false);
        LinearLayout pagesRow = Ui.row(this); pagesRow.setBaselineAligned(false);
        pagesRow.setGravity(Gravity.TOP);
        slider.addView(pagesRow); page.addView(slider, Ui.lp(this, -1, -2));
        for (int start = 0; start < values.length(); start += size) {
            JSONArray current = new JSONArray();
            for (int i = start; i < Math.min(start + size, values.length()); i++)
                current.put(values.opt(i));
            LinearLayout container = Ui.col(this);
            // Pages before the last are narrower than the screen, so the next one peeks in; the
            // last page takes the full width so it can line up against the end.
            boolean last = start + size >= values.length();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                last ? screenWidth : peekWidth, -2);
            if (!last) lp.setMarginEnd(gap);
            pagesRow.addView(container, lp);
            gameRows(container, "", current, false);
        }
    }

    /**
     * Empty state for a company with no games: an illustration and a message in a rounded card.
     */
    private void emptyCompanyGames(LinearLayout page) {
        LinearLayout card = Ui.col(this);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.pad(card, 16, 16, 16, 20);
        Ui.round(card, 0xffffffff, 16);
        page.addView(card, Ui.lp(this, -1, -2));
        ImageView cat = new ImageView(this);
        cat.setImageResource(R.drawable.game_company_empty_cat);
        cat.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cat.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(cat, Ui.lp(this, 92, 92));
        Ui.gap(card, 8);
        TextView message = Ui.text(this,
            "新游戏正在开发中~请稍等几天再来哦！", 13, 0xff6b657c, false);
        message.setGravity(Gravity.CENTER);
        card.addView(message, Ui.lp(this, -1, -2));
    }

    /**
     * Rows without ranking numbers.
     */
    private void gameRows(LinearLayout page, String title, JSONArray items, boolean companyPage) {
        gameRows(page, title, items, companyPage, 0);
    }

    /**
     * Builds a rounded list of game rows, each with icon, name, metadata and an action button.
     * companyPage selects the company empty state and stops download reports; startRank above 0
     * adds rank numbers.
     */
    private void gameRows(LinearLayout page, String title, JSONArray items, boolean companyPage, int startRank) {
        if (!title.isEmpty()) OldBoxUi.title(this, page, title);
        if (items == null || items.length() == 0) { if (companyPage) emptyCompanyGames(page);
        else GameUi.empty(this, page, "这里还没有游戏", "换个关键词，或稍后再来看看"); return; }
        LinearLayout listShell = Ui.col(this);
        PolishUi.surface(this, listShell, 16, 0);
        LinearLayout.LayoutParams listLp = Ui.lp(this, -1, -2);
        listLp.bottomMargin = Ui.d(this, 8);
        page.addView(listShell, listLp);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            // Separators go between rows only, never above the first.
            if (listShell.getChildCount() > 0) {
                View separator = new View(this);
                separator.setBackgroundColor(0xffeeeff3);
                LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(-1, 1);
                // The separator starts at 68, which is 12 padding plus the 44 icon plus 12 margin,
                // so it lines up with the text.
                lineLp.setMarginStart(Ui.d(this, 68));
                lineLp.setMarginEnd(Ui.d(this, 12));
                listShell.addView(separator, lineLp);
            }
            LinearLayout row = Ui.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            Ui.pad(row, 12, 6, 12, 6);
            listShell.addView(row, Ui.lp(this, -1, -2));
            row.setOnClickListener(view -> GameAppDetailActivity.open(this, item));
            // The number uses the array index, so with startRank 4 the rows read 4, 5, 6 and so
            // on.
            if (startRank > 0) {
                TextView rank = Ui.text(this, String.valueOf(startRank + i), 12, 0xff6b657c, true);
                rank.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams rankLp = Ui.lp(this, 28, 36);
                rankLp.setMarginEnd(Ui.d(this, 5));
                row.addView(rank, rankLp);
            }
            ImageView icon = new ImageView(this);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            PolishUi.surface(this, icon, 12, 0);
            row.addView(icon, Ui.lp(this, 44, 44));
            LegacyImages.load(icon, item.optString("icon"));
            LinearLayout text = Ui.col(this);
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, -2, 1);
            textLp.setMarginStart(Ui.d(this, 12)); textLp.setMarginEnd(Ui.d(this, 10));
            row.addView(text, textLp);
            String name = item.optString("name");
            TextView nameText = Ui.text(this, name, 14, 0xff191b23, true);
            nameText.setMaxLines(2);
            nameText.setEllipsize(TextUtils.TruncateAt.END); text.addView(nameText);
            Ui.gap(text, 3);
            text.addView(Ui.text(this, gameMetadata(item), 12, 0xff717582, false));
            String packageName = item.optString("packageName");
            PackageManager manager = getPackageManager();
            // Update takes priority over open, so an installed but outdated app shows update.
            String action = needsUpdate(this, item) ? "更新" : manager.getLaunchIntentForPackage(packageName) == null ? "下载" : "打开";
            FrameLayout buttonHost = new FrameLayout(this);
            row.addView(buttonHost, Ui.lp(this, 62, 48));
            TextView button = Ui.text(this, action, 13, 0xff0869d1, true);
            button.setTag(item);
            button.setGravity(Gravity.CENTER);
            GameAppDetailActivity.styleAppAction(button,
                manager.getLaunchIntentForPackage(packageName) != null, false);
            buttonHost.addView(button, new FrameLayout.LayoutParams(-1, Ui.d(this, 30),
                Gravity.CENTER));
            buttonHost.setContentDescription(action + " " + name);
            buttonHost.setFocusable(true);
            // Checks again at tap time, launching the installed app when it is current and
            // otherwise queuing a download; any failure shows a toast with the exception message.
            View.OnClickListener handler = view -> {
                try {
                    PackageManager current = getPackageManager();
                    if (current.getLaunchIntentForPackage(packageName) != null
                            && !needsUpdate(this, item)) {
                        startActivity(current.getLaunchIntentForPackage(packageName));
                        return;
                    }
                    // Downloads from a company page are not reported; elsewhere a successful
                    // enqueue is reported on the worker thread.
                    if (LegacyDownloadsActivity.enqueue(this, item.optString("downloadUrl"),
                            name, packageName, item.optString("icon"), gameVersion(item))
                            && !companyPage)
                        worker.execute(() -> {
                            try { LegacyApi.publicCall(this, "Public/DownloadGame",
                                LegacyApi.args("id", item.optLong("id"),
                                    "companyId", item.optLong("companyId")));
                            } catch (Exception ignored) { }
                        });
                } catch (Exception e) { Toast.makeText(this, "操作失败：" + e.getMessage(), Toast.LENGTH_LONG).show(); }
            };
            buttonHost.setOnClickListener(handler);
            // DownloadButton.bind gets the host as the clickable view and the label, the same
            // arrangement appCards uses with the button itself.
            DownloadButton.bind(this, button, buttonHost, item, handler);
        }
    }
    /**
     * Company header card. Inserted at index 0, so it sits above the games even when its response
     * arrives after them.
     */
    void companyIntro(JSONObject object) {
        // Some responses wrap the company in a "company" object; when present, that object is read
        // instead.
        JSONObject company = object.optJSONObject("company"); if (company != null) object = company;
        LinearLayout card = Ui.col(this); Ui.pad(card, 14, 14, 14, 14);
        PolishUi.surface(this, card, 16, 0);
        LinearLayout top = Ui.row(this); top.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(top); ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        top.addView(logo, Ui.lp(this, 38, 38));
        LegacyImages.load(logo, object.optString("logo"));
        TextView name = Ui.text(this, object.optString("name", object.optString("companyName",
            object.optString("abbreviation", "游戏主体"))), 15, 0xff211d32, true);
        Ui.pad(name, 12, 0, 0, 0); top.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        Ui.gap(card, 8);
        TextView intro = Ui.text(this, object.optString("desc",
            object.optString("description", "暂无公司介绍")), 12, 0xff6b657c, false);
        // The intro starts fully expanded, which is why the toggle starts with the collapse label.
        intro.setMaxLines(Integer.MAX_VALUE);
        intro.setEllipsize(TextUtils.TruncateAt.END); card.addView(intro);
        TextView toggle = Ui.text(this, "收起介绍", 12, 0xff6044ce, true);
        Ui.pad(toggle, 0, 8, 0, 4);
        card.addView(toggle);
        toggle.setOnClickListener(view -> {
            // A limit of exactly 2 lines means collapsed, so a tap expands it; any other limit
            // collapses it to two lines.
            boolean expanded = intro.getMaxLines() == 2;
            intro.setMaxLines(expanded ? Integer.MAX_VALUE : 2);
            toggle.setText(expanded ? "收起介绍" : "展开介绍");
        });
        LinearLayout.LayoutParams lp = Ui.lp(this, -1, -2);
        lp.bottomMargin = Ui.d(this, 12); content.addView(card, 0, lp);
    }

    void companyGames(String title, JSONArray items) {
        gameRows(content, title, items, true);
    }

    /**
     * Equal-width text button added to a row that runs the given action when tapped.
     */
    private void nav(LinearLayout row, String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setTextSize(14);
        button.setTextColor(Ui.PURPLE); button.setAllCaps(false);
        button.setElevation(0); Ui.round(button, Color.TRANSPARENT, 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.d(this, 48), 1);
        lp.setMargins(0, 0, 0, 0); row.addView(button, lp); button.setOnClickListener(view -> action.run());
    }

    /**
     * Dialog search on the library: the trimmed input becomes the query and the library reloads as
     * search results.
     */
    private void search() {
        EditText input = new EditText(this); input.setSingleLine(true);
        input.setHint("游戏名称"); input.setText(query);
        new AlertDialog.Builder(this).setTitle("搜索游戏").setView(input)
            .setPositiveButton("搜索", (dialog, which) -> {
                query = input.getText().toString().trim(); showGames(1);
            }).setNegativeButton("取消", null).show();
    }

    // Two rows of three company cells; cells past the loaded companies link to the full list.
    private void subjectGrid() {
        // Asks for five companies, so the sixth cell is always the link to the full company list.
        request("/Public/GetCompanyData", LegacyApi.args("page", 1, "size", 5, "status", 1),
            object -> {
                OldBoxUi.title(this, content, "🏢 游戏主体");
                JSONArray items = object.optJSONArray("List");
                if (items == null) return;
                LinearLayout grid = null;
                // A new three-cell row starts at every third index, giving two rows for six cells.
                for (int i = 0; i < 6; i++) {
                    if (i % 3 == 0) { grid = Ui.row(this);
                        grid.setClipChildren(false); grid.setClipToPadding(false); content.addView(grid); }
                    JSONObject item = i < items.length() ? items.optJSONObject(i) : null;
                    LinearLayout cell = Ui.col(this); cell.setGravity(Gravity.CENTER);
                    Ui.pad(cell, 8, 14, 8, 14); PolishUi.surface(this, cell, 12, 6);
                    cell.setMinimumHeight(Ui.d(this, 124));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
                    lp.setMargins(Ui.d(this, 4), 0, Ui.d(this, 4), Ui.d(this, 12));
                    grid.addView(cell, lp);
                    ImageView logo = new ImageView(this); cell.addView(logo, Ui.lp(this, 48, 48));
                    if (item != null) LegacyImages.load(logo, item.optString("logo"));
                    else {
                        logo.setImageResource(R.drawable.legacy_mark_more_company);
                        logo.setPadding(Ui.d(this, 8), Ui.d(this, 8), Ui.d(this, 8), Ui.d(this, 8));
                    }
                    Ui.gap(cell, 10);
                    TextView name = Ui.text(this, item == null ? "更多主体" : item.optString("abbreviation"),
                        13, 0xff202020, true);
                    name.setGravity(Gravity.CENTER); name.setMaxLines(1);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    name.setMinHeight(Ui.d(this, 22));
                    cell.addView(name, Ui.lp(this, -1, -2)); Ui.gap(cell, 6);
                    TextView count = Ui.text(this, item == null ? "全部主体" : item.optString("gameNum", "0") + "款游戏",
                        10, 0xff777777, false); count.setGravity(Gravity.CENTER);
                    count.setMinHeight(Ui.d(this, 18));
                    cell.addView(count, Ui.lp(this, -1, -2));
                    cell.setOnClickListener(view -> {
                        if (item == null) companies();
                        else { companyId = item.optLong("id"); query = ""; showGames(1); } });
                }
            });
    }

    /**
     * Ranking page listing the hot and new lists one after the other, each as plain rows.
     */
    private void ranking() {
        homePage = false; heading("游戏排行榜");
        request("/Public/GetRankData", LegacyApi.args(), data -> {
            section("热门榜", data.optJSONArray("hotList"));
            section("新游榜", data.optJSONArray("newList"));
        });
    }

    /**
     * Full company list with a gradient bar on top; companiesPage makes back return to the plain
     * library.
     */
    void companies() {
        homePage = false; heading("全部公司"); companiesPage = true;
        LinearLayout companyBar = Ui.row(this); Ui.pad(companyBar, 12, 14, 12, 14);
        companyBar.setBackground(GameUi.gradient(0xff7883d4, 0xff42c5e6, 16, this));
        TextView companyBack = Ui.text(this, "‹", 26, Color.WHITE, false);
        companyBar.addView(companyBack, Ui.lp(this, 36, 36));
        companyBack.setOnClickListener(view -> { companyId = 0; query = ""; showGames(1); });
        TextView companyTitle = Ui.text(this, "全部公司", 18, Color.WHITE, true);
        companyTitle.setGravity(Gravity.CENTER); companyBar.addView(companyTitle, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView companyAvatar = new ImageView(this); companyAvatar.setImageResource(R.drawable.cat_logo);
        Ui.round(companyAvatar, Color.WHITE, 18); GameAvatars.bind(companyAvatar);
        // The bar goes in at index 0, above the title added next.
        companyBar.addView(companyAvatar, Ui.lp(this, 36, 36)); content.addView(companyBar, 0);
        OldBoxUi.title(this, content, "游戏主体");
        request("/Public/GetCompanyData", LegacyApi.args("page", 1, "size", 500,
            "status", 1), object -> {
            JSONArray items = object.optJSONArray("List");
            if (items == null || items.length() == 0) { GameUi.empty(this, content, "暂无游戏主体", "稍后刷新再试"); return; }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i); if (item == null) continue;
                LinearLayout section = GameRefUi.card(this, content, null);
                LinearLayout row = Ui.row(this); section.addView(row);
                ImageView logo = new ImageView(this); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                row.addView(logo, Ui.lp(this, 52, 52)); LegacyImages.load(logo, item.optString("logo"));
                LinearLayout text = Ui.col(this); Ui.pad(text, 14, 0, 10, 0);
                row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
                GameRefUi.text(this, text, item.optString("abbreviation", item.optString("companyName")), 15, 0xff211d32, true);
                Ui.gap(text, 6);
                TextView desc = Ui.text(this, item.optString("desc", "~"), 11, 0xff6b657c, false);
                desc.setMaxLines(2); desc.setEllipsize(TextUtils.TruncateAt.END); text.addView(desc);
                Ui.gap(text, 6); GameRefUi.text(this, text, item.optString("gameNum", "0") + "款游戏", 11, 0xff999999, false);
                row.addView(Ui.text(this, "›", 24, 0xffaaaaaa, false));
                section.setOnClickListener(view -> { companyId = item.optLong("id"); query = ""; showGames(1); });
            }
        });
    }

    /**
     * Back handling inside this activity; returns true when it took the press. The checks run in a
     * fixed order: standalone company page, standalone search, then any filtered library state.
     */
    boolean handleInnerBack() {
        // An activity launched onto a company page closes rather than falling back to the library.
        if (getIntent().hasExtra(EXTRA_COMPANY_ID) && companyId > 0) { finish(); return true; }
        if (getIntent().getBooleanExtra(EXTRA_SEARCH, false)) {
            // On a standalone search, back from the results closes the activity, while back from a
            // company opened there returns to an empty search.
            if (searchPage) finish();
            else { query = ""; showCatalogSearch(); }
            return true;
        }
        // Any filtered or sub-page state collapses to the plain library first; only the plain
        // library lets back go further.
        if (searchPage || companiesPage || companyId > 0 || !query.isEmpty()) {
            companyId = 0; query = ""; showGames(1); return true;
        }
        return false;
    }

    /**
     * Product search and ranking pages always close. Otherwise inner states unwind first, non-home
     * pages go home, and only home leaves the activity.
     */
    @Override public void onBackPressed() {
        if (isProductSearch() || getIntent().getBooleanExtra(EXTRA_DOWNLOAD_RANK, false)) {
            finish();
            return;
        }
        if (handleInnerBack()) return;
        if (!homePage) showHome();
        else super.onBackPressed();
    }

    /**
     * Tutorial list page; each entry opens its document link in a viewer.
     */
    private void tutorials() {
        homePage = false; heading("养机教程");
        request("/PublicIndex/getTutorialList", LegacyApi.args("status", 1), data -> {
            JSONArray list = data.optJSONArray("List");
            if (list == null || list.length() == 0) { content.addView(Ui.text(this, "暂无教程", 16, Ui.MUTED, false)); return; }
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i); if (item == null) continue;
                Button row = new Button(this); row.setText(item.optString("title") + "\n" + item.optString("createTime"));
                content.addView(row); row.setOnClickListener(view -> {
                    try { Uri uri = Uri.parse(item.optString("docUrl"));
                        // Only https links are opened; anything else, including an unparseable or
                        // empty value, shows the unavailable toast.
                        if (!"https".equalsIgnoreCase(uri.getScheme())) throw new IllegalArgumentException();
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (Exception error) { Toast.makeText(this, "教程链接不可用", Toast.LENGTH_SHORT).show(); }
                });
            }
        });
    }

    /**
     * Goods page; GameProducts gets both the fixed header and the body so it can place its own
     * controls.
     */
    void products() {
        homePage = false; heading("好物");
        // Overrides the padding heading() set, with a smaller top inset for this page.
        Ui.pad(content, 12, 8, 12, 16);
        new GameProducts(this, fixedHeader, content);
    }

    // Posts to the catalogue API off the UI thread; results from an older page are dropped.
    private void request(String path, JSONObject payload, Result result) {
        // Captures the generation and shows the progress bar before work starts, so the UI shows
        // loading at once.
        int owner = generation; pendingRequests++; pageProgress.setVisibility(View.VISIBLE);
        worker.execute(() -> {
            HttpURLConnection connection = null;
            try {
                JSONObject appEnv = new JSONObject();
                // The app environment is written into the caller's payload; put replaces it, so a
                // retry that reuses the same payload still sends it only once.
                appEnv.put("appId", "APP_ID_PLACEHOLDER").put("platform", "app").put("appName", "星河应用")
                    .put("appVersion", "9.1.8").put("appVersionCode", String.valueOf(20261121)).put("appCore", "native");
                payload.put("appEnv", appEnv);
                connection = (HttpURLConnection)
                    new URL("https://box.catalog.example/server/Admin" + path).openConnection();
                connection.setRequestMethod("POST"); connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Any non-200 status is treated as a failure and ends in the retry path.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = reader.readLine()) != null; ) response.append(line);
                }
                JSONObject body = new JSONObject(response.toString());
                // Both 0 and 200 count as success; a missing code reads as -1 and fails, as does a
                // response without a data object.
                if (body.optInt("code", -1) != 0 && body.optInt("code", -1) != 200)
                    throw new IOException(body.optString("msg", "服务返回异常"));
                JSONObject data = body.optJSONObject("data");
                if (data == null) throw new IOException("服务数据格式异常");
                // The callback runs only while the activity is not finishing and the page is
                // unchanged; otherwise the result is dropped and the counter is left alone.
                runOnUiThread(() -> { if (!isFinishing() && owner == generation) {
                    finishRequest(); result.accept(data);
                } });
            } catch (Exception ignored) {
                // Failures add a tappable retry line to the current page. Tapping it removes the
                // line and repeats the same call, which captures the generation current at that
                // moment.
                runOnUiThread(() -> { if (!isFinishing()
                    && owner == generation) { finishRequest();
                    TextView retry = Ui.text(this, "加载失败，点击重试", 14, 0xff6044ce, true);
                    Ui.pad(retry, 8, 12, 8, 12); content.addView(retry);
                    retry.setOnClickListener(view -> { content.removeView(retry);
                        request(path, payload, result); });
                } });
            } finally {
                // The connection is released on every path, success or failure.
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * The bar hides only when the last outstanding request of this page has finished.
     */
    private void finishRequest() {
        if (--pendingRequests == 0) pageProgress.setVisibility(View.INVISIBLE);
    }
    /**
     * Clears every pending timer, bumps the generation so late callbacks are ignored, and
     * interrupts the worker.
     */
    @Override protected void onDestroy() {
        bannerClock.removeCallbacksAndMessages(null);
        generation++; worker.shutdownNow(); super.onDestroy();
    }

    /**
     * Header artwork for specific company ids; 0 means none, and groupedGames then uses the
     * gradient header.
     */
    private static int companyHeaderIllustration(long companyId) {
        if (companyId == 1) return R.drawable.company_header_black_cat;
        if (companyId == 2) return R.drawable.company_header_cat_fish;
        if (companyId == 4) return R.drawable.company_header_jidao_enterprise;
        if (companyId == 5) return R.drawable.company_header_jidao_network;
        if (companyId == 8) return R.drawable.company_header_qingda;
        if (companyId == 11) return R.drawable.company_header_daoti_era;
        if (companyId == 14) return R.drawable.company_header_yewen;
        if (companyId == 15) return R.drawable.company_header_daidai_bear;
        if (companyId == 16) return R.drawable.company_header_daoti_space;
        if (companyId == 19) return R.drawable.company_header_haochen;
        return 0;
    }

    // Horizontal strip that slowly scrolls by itself and wraps around after one period.
    private final class CompanyStrip extends HorizontalScrollView {
        /**
         * direction is -1 or 1 scroll units per tick; period is the width of one copy of the
         * tiles.
         */
        private final int direction, period;
        /**
         * Ticks every 45 ms while attached. It moves only when the activity is resumed, the strip
         * is visible and one copy is at least as wide as the strip, but it keeps rescheduling
         * regardless.
         */
        private final Runnable advance = new Runnable() {
            @Override public void run() {
                if (!isAttachedToWindow()) return;
                if (resumed && isShown() && period >= getWidth()) {
                    int next = getScrollX() + direction;
                    // Keeps the offset within [period, 2 × period). With period 600 and direction
                    // 1, 1199 steps to 1200 and wraps to 600; with direction -1, 600 steps to 599
                    // and becomes 1199.
                    scrollTo(period + Math.floorMod(next, period), 0);
                }
                postDelayed(this, 45);
            }
        };
        /**
         * The activity is used as the view's context, so the strip can read resumed from the
         * enclosing activity.
         */
        CompanyStrip(boolean rightToLeft, int itemPeriod) {
            super(LegacyCatalogActivity.this);
            direction = rightToLeft ? -1 : 1;
            period = itemPeriod;
        }
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Posted so the width is known; the strip then starts on the middle copy, and the
            // first move comes after 1100 ms.
            post(() -> { if (period >= getWidth()) scrollTo(period, 0); });
            postDelayed(advance, 1100);
        }
        /**
         * Removing the callback on detach stops the timer once heading() replaces the page.
         */
        @Override protected void onDetachedFromWindow() {
            removeCallbacks(advance);
            super.onDetachedFromWindow();
        }
        /**
         * Touching pauses the drift; after release or cancel it resumes 2500 ms later, and
         * removing first keeps only one pending tick.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) removeCallbacks(advance);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                removeCallbacks(advance);
                postDelayed(advance, 2500);
            }
            return super.dispatchTouchEvent(event);
        }
    }
    /**
     * Callback for request(), called on the UI thread with the response's data object.
     */
    interface Result { void accept(JSONObject data); }
}
