/*
 * Tests DetailActivity, which picks its page from the intent's "title" or "article" extra:
 * history, favorites, feedback, settings, a guide article, or a policy text. Tools are opened
 * through Data.tool, and assertStarted checks the class and "tool" extra of the next started
 * activity. History and favorites are kept in the "box" preferences.
 */
package com.fenrinia.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    /**
     * Mode 0 is MODE_PRIVATE. This file holds the "history" list and the favorite_N flags.
     */
    SharedPreferences box = RuntimeEnvironment.getApplication().getSharedPreferences("box", 0);

    /**
     * setClass overwrites any component, so callers only pass extras.
     */
    static Activity open(Intent extras) { return Robolectric.buildActivity(DetailActivity.class, extras.setClass(RuntimeEnvironment.getApplication(), DetailActivity.class)).setup().get(); }
    static Activity page(String title) { return open(new Intent().putExtra("title", title)); }

    static void assertStarted(Activity from, Class<?> screen, int tool) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The default of -1 makes a missing extra fail for any real tool id.
        assertEquals(tool, next.getIntExtra("tool", -1));
    }

    @Test public void historyListsUsedToolsMostRecentFirstWithoutRepeats() {
        assertEquals(0, Data.history(RuntimeEnvironment.getApplication()).length);
        Activity empty = page("历史记录");
        assertTrue(TestViews.texts(TestViews.root(empty)).contains("还没有使用记录"));
        // The ids route to different screens: 3 to ToolActivity, 30 to MoreToolsActivity, 15 to
        // ExtraToolsActivity. Using 3 twice tests that repeats collapse.
        Data.tool(empty, 3); assertStarted(empty, ToolActivity.class, 3);
        Data.tool(empty, 30); assertStarted(empty, MoreToolsActivity.class, 30);
        Data.tool(empty, 3); assertStarted(empty, ToolActivity.class, 3);
        Data.tool(empty, 15); assertStarted(empty, ExtraToolsActivity.class, 15);
        Activity history = page("历史记录");
        String shown = TestViews.texts(TestViews.root(history));
        // The calls 3, 30, 3, 15 leave the order 15, 3, 30 with newest first, which shows as 倒计时,
        // 二维码, 特殊符号.
        assertTrue(shown, shown.indexOf("倒计时") < shown.indexOf("二维码") && shown.indexOf("二维码") < shown.indexOf("特殊符号"));
        // The first and last index of 二维码 are equal, so it appears only once.
        assertEquals(shown.indexOf("二维码"), shown.lastIndexOf("二维码"));
        TestViews.click(TestViews.root(history), "特殊符号");
        assertStarted(history, MoreToolsActivity.class, 30);
        // Clicking 特殊符号 (30) moves it to the front: 15,3,30 becomes 30,15,3.
        assertEquals("30,15,3", box.getString("history", ""));
    }

    @Test public void favoritesListOnlyStarredTools() {
        assertTrue(TestViews.texts(TestViews.root(page("我的收藏"))).contains("还没有收藏的工具"));
        // commit writes the flags synchronously before the page opens. The favorite_8 flag is
        // false, so tool 8 must stay hidden.
        box.edit().putBoolean("favorite_7", true).putBoolean("favorite_40", true).putBoolean("favorite_8", false).commit();
        Activity favorites = page("我的收藏");
        String shown = TestViews.texts(TestViews.root(favorites));
        assertTrue(shown.contains("待办清单") && shown.contains("BMI计算") && !shown.contains("缓存清理"));
        TestViews.click(TestViews.root(favorites), "BMI计算");
        assertStarted(favorites, MoreToolsActivity.class, 40);
    }

    @Test public void feedbackRefusesAnEmptyTextAndSharesAWrittenOne() {
        Activity feedback = page("意见反馈");
        // With an empty text, only a toast appears and no share is started.
        TestViews.click(TestViews.root(feedback), "发送反馈");
        assertEquals("请先填写反馈内容", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(feedback).getNextStartedActivity());
        for (android.view.View v : TestViews.all(TestViews.root(feedback))) if (v instanceof EditText) ((EditText) v).setText("希望增加暗色模式");
        TestViews.click(TestViews.root(feedback), "发送反馈");
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose EXTRA_TEXT is the typed feedback.
        assertEquals("希望增加暗色模式", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void settingsClearsHistoryAndOpensThePolicies() {
        box.edit().putString("history", "4,2").commit();
        Activity settings = page("设置");
        assertTrue(TestViews.texts(TestViews.root(settings)).contains(BuildConfig.VERSION_NAME));
        TestViews.click(TestViews.root(settings), "清空使用记录");
        // Clearing removes the key itself rather than leaving an empty string.
        assertFalse(box.contains("history"));
        TestViews.click(TestViews.root(settings), "权限管理");
        assertEquals("权限管理", shadowOf(settings).getNextStartedActivity().getStringExtra("title"));
    }

    @Test public void aGuideOpensItsTool() {
        // Article 34 is linked to tool 30. Article 0 has no 打开工具 button, as the last assertion
        // checks.
        Activity guide = open(new Intent().putExtra("article", 30 + 4));
        String shown = TestViews.texts(TestViews.root(guide));
        assertTrue(shown.contains(Data.ARTICLES[34]) && shown.contains(Data.TAGS[34]) && shown.contains(Data.SUMMARIES[34]));
        TestViews.click(TestViews.root(guide), "打开工具");
        assertStarted(guide, MoreToolsActivity.class, 30);
        assertNull(TestViews.find(TestViews.root(open(new Intent().putExtra("article", 0))), "打开工具"));
    }

    @Test public void policyPagesShowTheSameTextsAsTheGameBox() {
        String shown = TestViews.texts(TestViews.root(page("隐私政策")));
        assertTrue(shown.contains("MAC、IMEI、IMSI 和 Wi-Fi SSID") && shown.contains("Taku"));
        Activity wallet = Robolectric.buildActivity(Activity.class).setup().get();
        LegacyAgreementActivity.open(wallet, "privacy");
        Intent started = shadowOf(wallet).getNextStartedActivity();
        String agreement = TestViews.texts(TestViews.root(Robolectric.buildActivity(LegacyAgreementActivity.class, started).setup().get()));
        assertTrue(agreement.startsWith("隐私政策") && agreement.contains("MAC、IMEI、IMSI 和 Wi-Fi SSID"));
        // LegacyAgreementActivity with no extra shows the user agreement.
        assertTrue(TestViews.texts(TestViews.root(Robolectric.buildActivity(LegacyAgreementActivity.class).setup().get())).startsWith("用户协议"));
    }
}
