/*
 * Robolectric tests for the game box: the tabbed shell, the catalog screen in its search, rank and
 * company modes, and the app detail page, all fed by a local server started once for the class.
 * Helpers build activities through setup, switch tabs by clicking the navigation buttons, and walk
 * view trees to find text. The screens fill their lists after network calls, so the tests poll
 * with TestViews.waitFor or waitForText before they assert, and they read started intents from the
 * shadow rather than running those screens.
 */
package com.fenrinia.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameCatalogTest {
    /**
     * The screens fetch their catalog over LegacyApi, so the server has to be running before the
     * first activity is built in any test of this class.
     */
    @BeforeClass public static void server() { LocalServer.start(); }

    /**
     * The "tab" extra picks the tab the shell opens on. For example, shell(1) starts on the
     * library, and the library test then finds selected equal to 1.
     */
    private static GameShellActivity shell(int tab) {
        return Robolectric.buildActivity(GameShellActivity.class, new Intent().putExtra("tab", tab)).setup().get();
    }

    /**
     * setClass points any intent at LegacyCatalogActivity, so both a bare intent carrying only a
     * mode extra and an intent captured from another screen can be launched here; the extras
     * decide which page it shows.
     */
    private static LegacyCatalogActivity catalog(Intent intent) {
        return Robolectric.buildActivity(LegacyCatalogActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), LegacyCatalogActivity.class)).setup().get();
    }

    /**
     * The navigation's first child holds one button per tab, in tab-index order. Idling the looper
     * afterwards lets the switch finish before the caller asserts.
     */
    private static void tab(GameShellActivity shell, int tab) {
        ((LinearLayout) shell.navigation.getChildAt(0)).getChildAt(tab).performClick(); TestViews.idle();
    }

    /**
     * Gathers every text in the heading's parent, so a test can check which games ended up under
     * one section.
     */
    private static String textsUnder(TextView heading) { return TestViews.texts((View) heading.getParent()); }

    /**
     * The isShown filter skips fields of views that are present but hidden, so the field found
     * belongs to the page on screen; if there is none the test fails with "no field".
     */
    private static EditText editText(View root) {
        for (View v : TestViews.all(root)) if (v instanceof EditText && v.isShown()) return (EditText) v; throw new AssertionError("no field");
    }

    /**
     * Counts exact matches rather than substrings, so a result shown twice gives 2; the tests use
     * this to catch duplicates.
     */
    private static int count(View root, String text) {
        int n = 0; for (View v : TestViews.all(root)) if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) n++; return n;
    }

    @Test public void featuredTabShowsBannersNoticeNewAndMergedHotGames() {
        GameShellActivity shell = shell(0); View root = TestViews.root(shell);
        // The hot section fills after a network call, so the test waits until both the heading and
        // one of its games are present.
        TestViews.waitFor(() -> TestViews.find(root, "热门下载") != null && textsUnder(TestViews.find(root, "热门下载")).contains("麻将连连看"));
        // String.valueOf turns a missing content description into the text "null", so views
        // without one are skipped instead of throwing.
        int banners = 0; for (View v : TestViews.all(root)) if (String.valueOf(v.getContentDescription()).startsWith("精选推荐")) banners++;
        assertEquals(7, banners); // five banners plus a copy at each end
        assertNotNull(TestViews.find(root, "修仙模拟器")); // newest game, first of 新上架
        assertNotNull(TestViews.find(root, "新上架"));
        // BoxIndex's hot list holds the eight most downloaded; the rank list adds the next two.
        String hot = textsUnder(TestViews.find(root, "热门下载"));
        assertTrue(hot, hot.contains("欢乐斗地主") && hot.contains("萌宠小镇"));
        // Tapping the notice hands off to the wallet with the announcements flag set, rather than
        // showing the notices inside the shell.
        TestViews.click(root, "请留意「我的」里的公告");
        Intent started = shadowOf((Activity) shell).getNextStartedActivity();
        assertEquals(LegacyWalletActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("announcements", false));
    }

    @Test public void tabsSwitchInPlaceAndBackReturnsToFeaturedThenLeaves() {
        GameShellActivity shell = shell(0); View root = TestViews.root(shell);
        // Waiting for the library's company heading proves the tab content has loaded in place
        // before selected is checked.
        tab(shell, 1); TestViews.waitForText(root, "合作公司");
        assertEquals(1, shell.selected);
        tab(shell, 2);
        assertTrue(shell.getLocalActivityManager().getCurrentActivity() instanceof LegacyBountyActivity);
        tab(shell, 4); // no session token: the login screen opens over the shell
        assertEquals(LegacyAccountActivity.class.getName(), shadowOf((Activity) shell).getNextStartedActivity().getComponent().getClassName());
        // The login screen is a separate activity, so the shell keeps the tab it had before the
        // tap: 2, not 4.
        assertEquals(2, shell.selected);
        tab(shell, 1); editText(root).performClick(); // the library's search opens in place of the tab
        assertNotNull(shell.getLocalActivityManager().getActivity("game-search"));
        // The first back closes only the embedded search and leaves the library tab selected.
        shell.onBackPressed(); TestViews.idle();
        assertNull(shell.getLocalActivityManager().getActivity("game-search"));
        assertEquals(1, shell.selected);
        // Back from any tab other than featured returns to featured (0) instead of leaving; only
        // back on featured finishes the shell.
        shell.onBackPressed(); TestViews.idle();
        assertEquals(0, shell.selected);
        shell.onBackPressed();
        assertTrue(shell.isFinishing());
    }

    @Test public void libraryListsCompaniesAndGamesAndOpensCompanyPage() {
        GameShellActivity shell = shell(1); View root = TestViews.root(shell);
        TestViews.waitForText(root, "方块大师");
        // The library header shows the game count as a formatted label; here it reads 12.
        assertNotNull(TestViews.find(root, "12 款游戏"));
        assertNotNull(TestViews.find(root, "极光工作室"));
        TestViews.waitForText(root, "迷雾之塔");
        TestViews.click(root, "青木网络");
        TestViews.waitForText(root, "以放置养成和模拟经营见长");
        TestViews.waitForText(root, "修仙模拟器");
        // The company page replaces the library content, so a game from another company that was
        // listed a moment ago is no longer in the tree.
        assertNull(TestViews.find(root, "方块大师"));
        shell.onBackPressed(); TestViews.idle(); // back leaves the company page for the library
        TestViews.waitForText(root, "合作公司");
        assertEquals(1, shell.selected);
    }

    @Test public void searchFindsAppsAndCompaniesAndVoiceWithoutRecogniserSaysSo() {
        LegacyCatalogActivity search = catalog(new Intent().putExtra(LegacyCatalogActivity.EXTRA_SEARCH, true)); View root = TestViews.root(search);
        EditText field = editText(root);
        // Sending IME_ACTION_SEARCH runs the search the way the keyboard's search key would.
        field.setText("星"); field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestViews.waitForText(root, "应用结果");
        TestViews.waitForText(root, "星际跑酷");
        assertNotNull(TestViews.find(root, "喵星消消乐"));
        assertNotNull(TestViews.find(root, "星河互娱"));
        // The query matches on the name, so apps and companies containing the character appear and
        // a company without it stays out.
        assertNull(TestViews.find(root, "青木网络"));
        // With activity checking on, starting an intent that no activity resolves fails as it
        // would on a device without a recogniser; that failure is the path that leads to the toast
        // checked below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (View v : TestViews.all(TestViews.root(search))) if (v instanceof ImageButton && "语音搜索".contentEquals(v.getContentDescription())) v.performClick();
        assertEquals("当前设备未提供语音识别，请使用键盘搜索", ShadowToast.getTextOfLatestToast());
    }

    @Test public void downloadRankPutsMostDownloadedOnThePodium() {
        LegacyCatalogActivity rank = catalog(new Intent().putExtra(LegacyCatalogActivity.EXTRA_DOWNLOAD_RANK, true)); View root = TestViews.root(rank);
        TestViews.waitForText(root, "全部排名");
        assertNotNull(TestViews.find(root, "40,211 次下载")); // 欢乐斗地主, first
        TextView fourth = TestViews.find(root, "中国象棋");
        // Each rank row keeps its number in its first child, two parents above the name view. The
        // fourth most downloaded game must show "4".
        assertEquals("4", ((TextView) ((ViewGroup) fourth.getParent().getParent()).getChildAt(0)).getText().toString());
    }

    @Test public void goodsTabFiltersAndProductSearchFindsByName() {
        GameShellActivity shell = shell(3); View root = TestViews.root(shell);
        TestViews.waitForText(root, "浏览精选好物");
        // Choosing a filter chip keeps only goods of that kind, so one kind appears and another is
        // gone.
        TestViews.click(root, "主推");
        assertNotNull(TestViews.find(root, "臻选主推好物"));
        assertNull(TestViews.find(root, "臻选自营好物"));
        TestViews.click(root, "搜索心仪好物");
        // Product search runs as a new activity. The captured intent is built through catalog() so
        // its search extras carry over.
        Intent next = shadowOf((Activity) shell).getNextStartedActivity();
        LegacyCatalogActivity search = catalog(next); View page = TestViews.root(search);
        EditText field = editText(page);
        field.setText("B1"); field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestViews.waitForText(page, "搜索结果");
        assertNotNull(TestViews.find(page, "臻选心愿好物\nB1 轻奢系列"));
        // A single match proves the result list is not filled twice, for instance by two searches
        // or two loads.
        assertEquals(1, count(page, "臻选心愿好物\nB1 轻奢系列"));
    }

    @Test public void appDetailShowsStatsAndRelatedLists() throws Exception {
        // Takes the first game whose name matches, straight from the server, in the JSON shape the
        // detail page expects as its "game" string extra.
        org.json.JSONObject game = LegacyApi.publicCall(RuntimeEnvironment.getApplication(), "Public/GetAllGame",
            LegacyApi.args("page", 1, "size", 1, "status", 1, "name", "喵星")).getJSONObject("data").getJSONArray("List").getJSONObject(0);
        Activity detail = Robolectric.buildActivity(GameAppDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameAppDetailActivity.class)
            .putExtra("game", game.toString())).setup().get(); View root = TestViews.root(detail);
        // The size comes from the download's byte length in binary megabytes: 48758784 / 1048576 =
        // 46.5.
        TestViews.waitForText(root, "46.5 MB"); // HEAD of the download: 48758784 bytes
        TestViews.waitForText(root, "星河互娱");
        assertNotNull(TestViews.find(root, "v2.3.1"));
        assertNotNull(TestViews.find(root, "15820"));
        // The related list first shows an empty placeholder. The test waits until that placeholder
        // is gone and the list shows download counts.
        TestViews.waitFor(() -> TestViews.find(root, "暂无可展示的应用") == null && textsUnder(TestViews.find(root, "你可能还喜欢")).contains("次下载"));
        String company = textsUnder(TestViews.find(root, "本公司其他应用"));
        // The company list holds the developer's other games: it leaves out the game being viewed
        // and a game not listed under that company.
        assertTrue(company, company.contains("星际跑酷") && company.contains("萌宠小镇") && !company.contains("放置江湖") && !company.contains("喵星消消乐"));
        TestViews.click(root, "开发公司");
        // The company link passes the game's company id, 1 here, as a long extra.
        assertEquals(1, shadowOf(detail).getNextStartedActivity().getLongExtra(LegacyCatalogActivity.EXTRA_COMPANY_ID, 0));
    }

    @Test public void unknownCompanyShowsLoadFailedAndRetriesOnTap() {
        // Company id 99 is one the server does not know, so the page load fails.
        LegacyCatalogActivity page = catalog(new Intent().putExtra(LegacyCatalogActivity.EXTRA_COMPANY_ID, 99L)); View root = TestViews.root(page);
        TestViews.waitForText(root, "加载失败，点击重试");
        // The failure shows both the retry link and the empty placeholder.
        TestViews.waitForText(root, "新游戏正在开发中");
        TextView retry = TestViews.find(root, "加载失败，点击重试"); retry.performClick();
        assertNull(retry.getParent()); // the link goes, and the call is made again
        TestViews.waitForText(root, "加载失败，点击重试");
        // After the retry fails again there is still exactly one link, so the old link is removed
        // before a new one is added.
        assertEquals(1, count(root, "加载失败，点击重试"));
    }
}
