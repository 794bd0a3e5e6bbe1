/*
 * Robolectric tests for the tool app's launcher: the first-start consent dialog, the home page's
 * daily article and recent-tools list, the tools tab's category filter, the search dialog, the
 * discover feeds, the "mine" tab, and the redirect to the game shell. The tests read and write the
 * "box" and "tool_privacy" preferences directly. Setting the consent flag beforehand skips the
 * dialog, and setting the game-box flag changes where the launch goes. Started screens are checked
 * through the shadow's next started intent, by class and extras.
 */
package com.fenrinia.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The same preference files the activity uses, so tests can seed flags before launch and read
     * back what the activity stored.
     */
    SharedPreferences box = RuntimeEnvironment.getApplication().getSharedPreferences("box", 0);
    SharedPreferences privacy = RuntimeEnvironment.getApplication().getSharedPreferences("tool_privacy", 0);

    /**
     * Launches as the launcher would, then idles the looper so posted work such as the consent
     * dialog has run before the test looks.
     */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        TestViews.idle(); return app;
    }
    /** Launches with consent already given, as on every start after the first. */
    ActivityController<MainActivity> entered() { privacy.edit().putBoolean("accepted_device_policy_20261121", true).commit(); return launch(); }
    /**
     * The consent dialog is the latest dialog, and its buttons are searched in its decor view.
     */
    static View consent() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }
    static String shown(Activity a) { return TestViews.texts(TestViews.root(a)); }
    /**
     * Splitting the screen into lines allows exact matching: a tool name that is a substring of
     * another name or description does not count as shown.
     */
    static Set<String> lines(Activity a) { return new HashSet<>(Arrays.asList(shown(a).split("\n"))); }

    /**
     * Consumes the next started intent and fails unless it targets the given screen class.
     */
    static Intent started(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName()); return next;
    }

    @Test public void agreeingStoresConsentEntersAndRecentFollowsTools() {
        ActivityController<MainActivity> app = launch();
        // Before consent, the home content behind the dialog has no recent section.
        assertFalse(shown(app.get()).contains("最近使用"));
        TestViews.click(consent(), "同意并进入");
        assertTrue(privacy.getBoolean("accepted_device_policy_20261121", false));
        assertTrue(shown(app.get()).contains("还没有使用记录"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        TestViews.click(TestViews.root(app.get()), "计算器");
        // The calculator is tool index 4 and opens in ToolActivity.
        assertEquals(4, started(app.get(), ToolActivity.class).getIntExtra("tool", -1));
        // Pausing and resuming refreshes the home page, so the recent list picks up the tool just
        // opened.
        app.pause().resume(); TestViews.idle();
        assertFalse(shown(app.get()), shown(app.get()).contains("还没有使用记录"));
        assertEquals(2, shown(app.get()).split("计算器\n", -1).length - 1); // the common tool and the recent one
        TestViews.click(TestViews.root(app.get()), "清空记录");
        assertTrue(shown(app.get()).contains("还没有使用记录"));
        // Clearing the records also empties the stored history, not only the list on screen.
        assertEquals(0, Data.history(app.get()).length);
    }

    @Test public void refusingLeavesWithoutConsent() {
        ActivityController<MainActivity> app = launch();
        TestViews.click(consent(), "不同意并退出");
        assertTrue(app.get().isFinishing());
        assertFalse(PrivacyConsent.accepted(app.get()));
    }

    @Test public void policyRowsOpenBeforeConsent() {
        ActivityController<MainActivity> app = launch();
        for (String name : new String[] {"隐私政策", "权限管理", "用户协议"}) {
            // Each policy row opens its text in DetailActivity while the dialog stays up, and no
            // consent is stored.
            TestViews.click(consent(), "《" + name + "》  ›");
            assertEquals(name, started(app.get(), DetailActivity.class).getStringExtra("title"));
        }
        assertFalse(PrivacyConsent.accepted(app.get()));
    }

    @Test public void dailyRecommendationOpensItsArticle() {
        MainActivity home = entered().get();
        // The home page stores the index of today's article, and the test checks that the same
        // article is shown and opened.
        int daily = box.getInt("last_daily_article", -1);
        assertTrue(shown(home).contains(Data.ARTICLES[daily]));
        TestViews.click(TestViews.root(home), "阅读文章");
        assertEquals(daily, started(home, DetailActivity.class).getIntExtra("article", -1));
    }

    @Test public void toolsTabFiltersByCategory() {
        MainActivity main = entered().get();
        TestViews.click(TestViews.root(main), "工具");
        int[] counts = new int[4]; String[] labels = {"全部", "效率办公", "图片处理", "系统工具"};
        for (int c = 0; c < 4; c++) {
            TestViews.click(TestViews.root(main), labels[c]);
            Set<String> lines = lines(main);
            for (String name : Data.NAMES) if (lines.contains(name)) counts[c]++;
        }
        // The "all" view holds all 50 tools, and the three categories split them exactly: 33 + 6 +
        // 11 = 50.
        assertEquals("[50, 33, 6, 11]", Arrays.toString(counts));
        // Only the last category chosen, system tools, is still showing.
        assertTrue(lines(main).contains("屏幕尺") && !lines(main).contains("画板"));
        TestViews.click(TestViews.root(main), "水平仪");
        // Some tools, such as index 33, open in MoreToolsActivity instead of ToolActivity.
        assertEquals(33, started(main, MoreToolsActivity.class).getIntExtra("tool", -1));
    }

    @Test public void searchFindsByNameOrDescription() {
        MainActivity main = entered().get();
        TestViews.click(TestViews.root(main), "搜索工具、功能或使用技巧");
        Dialog search = ShadowDialog.getLatestDialog(); View root = search.getWindow().getDecorView();
        EditText query = (EditText) TestViews.all(root).stream().filter(v -> v instanceof EditText).findFirst().get();
        // An empty query lists every tool.
        assertTrue(TestViews.texts(root).contains("Base64"));
        query.setText("拼音"); TestViews.idle();
        assertTrue(TestViews.texts(root).contains("汉字转拼音") && !TestViews.texts(root).contains("文字识别"));
        query.setText("zzz"); TestViews.idle();
        assertTrue(TestViews.texts(root).contains("没有找到相关工具"));
        // This query matches the text-recognition tool through its description rather than its
        // name; picking it closes the dialog and opens tool 0.
        query.setText("提取图片"); TestViews.idle();
        TestViews.click(root, "文字识别");
        assertFalse(search.isShowing());
        assertEquals(0, started(main, ToolActivity.class).getIntExtra("tool", -1));
    }

    @Test public void discoverFeedsFilterByTagAndOpenArticles() {
        MainActivity main = entered().get();
        TestViews.click(TestViews.root(main), "发现");
        String[] feeds = {"✦ 推荐", "玩机技巧", "效率教程", "使用攻略"}, tags = {null, "玩机技巧", "效率教程", "实用攻略"};
        for (int f = 0; f < 4; f++) {
            TestViews.click(TestViews.root(main), feeds[f]);
            Set<String> lines = lines(main);
            for (int k = 0; k < Data.ARTICLES.length; k++)
                assertEquals(feeds[f] + " " + k, f == 0 || tags[f].equals(Data.TAGS[k]), lines.contains(Data.ARTICLES[k]));
        }
        // Takes the last article with that tag, so the index passed in the extra is not simply the
        // first match.
        int k = Arrays.asList(Data.TAGS).lastIndexOf("实用攻略");
        TestViews.click(TestViews.root(main), Data.ARTICLES[k]);
        assertEquals(k, started(main, DetailActivity.class).getIntExtra("article", -1));
    }

    @Test public void mineRowsDoubleTapAndBack() {
        MainActivity main = entered().get();
        TestViews.click(TestViews.root(main), "我的");
        for (String title : new String[] {"历史记录", "我的收藏", "意见反馈", "设置"}) {
            TestViews.click(TestViews.root(main), title);
            assertEquals(title, started(main, DetailActivity.class).getStringExtra("title"));
        }
        TestViews.click(TestViews.root(main), "黑猫用户");
        // Waiting 500 ms between taps is too slow, so the second tap counts as a new first tap and
        // nothing is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestViews.click(TestViews.root(main), "黑猫用户");
        assertNull(shadowOf(main).getNextStartedActivity());
        // This tap follows the previous one at once, so the pair opens the game shell.
        TestViews.click(TestViews.root(main), "黑猫用户");
        started(main, GameShellActivity.class);
        // Back from the "mine" tab returns to the home tab instead of finishing.
        main.onBackPressed();
        assertTrue(shown(main).contains("每日推荐"));
        assertFalse(main.isFinishing());
    }

    @Test public void startInGameBoxOpensTheGameShell() {
        // With this flag set, launching skips the tool home and starts the game shell.
        box.edit().putBoolean(MainActivity.START_IN_GAME_BOX, true).commit();
        started(entered().get(), GameShellActivity.class);
    }
}
