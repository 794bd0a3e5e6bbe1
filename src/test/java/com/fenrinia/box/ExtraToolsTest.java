/*
 * Tests the tool screens 13 to 24, each opened through TestViews.tool the way the app opens them.
 * Ids below 25 land in ExtraToolsActivity and the rest in MoreToolsActivity. The helpers fill a
 * field found by the start of its hint, choose spinner positions, read texts, and press exact
 * labels. run advances the main looper's fake clock so that countdown and stopwatch timers fire.
 */
package com.fenrinia.box;

import static com.fenrinia.box.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import localserver.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExtraToolsTest {
    /** Opens a tool as the app does, through Data.tool. */
    static Activity open(int tool) {
        Intent started = TestViews.tool(tool);
        // Asserting the class also checks the routing that Data.tool performs.
        Class<? extends Activity> c = tool < 25 ? ExtraToolsActivity.class : MoreToolsActivity.class;
        assertEquals(c.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(c, started).setup().get();
    }

    static View type(Activity a, String hint, String text) {
        // Fills the first EditText whose hint starts with the given text. String.valueOf turns a
        // missing hint into "null" instead of throwing.
        for (View v : all(root(a))) if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).startsWith(hint)) { ((EditText) v).setText(text); return v; }
        throw new AssertionError("no field " + hint);
    }

    /** Selects a position in the n-th spinner of the screen. */
    static void pick(Activity a, int n, int position) {
        ((Spinner) all(root(a)).stream().filter(v -> v instanceof Spinner).toArray()[n]).setSelection(position); idle();
    }

    static String shown(Activity a, String start) {
        TextView v = find(root(a), start);
        if (v == null) throw new AssertionError("no text " + start + " in:\n" + texts(root(a)));
        return v.getText().toString();
    }

    /** Clicks the shown view whose text is exactly the label. */
    static void press(Activity a, String label) {
        // Unlike click, this matches the whole label and skips views that are not shown.
        for (View v : all(root(a))) if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(label)) { v.performClick(); idle(); return; }
        throw new AssertionError("no button " + label + " in:\n" + texts(root(a)));
    }

    /**
     * idleFor moves fake time forward and runs every task that falls due.
     */
    static void run(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }

    @Test public void ledgerRecordsRefusesAndDeletes() {
        Activity a = open(13);
        type(a, "金额", "12.5"); type(a, "备注", "午饭"); click(root(a), "记录一笔");
        pick(a, 0, 1); type(a, "金额", "100"); click(root(a), "记录一笔");
        // A negative amount is refused with a toast and is not stored.
        type(a, "金额", "-3"); click(root(a), "记录一笔");
        assertEquals("请输入有效的正数金额", ShadowToast.getTextOfLatestToast());
        // Reopening the tool shows that records persist. Expense 12.50 and income 100 give 100 −
        // 12.50 = 87.50 over 2 records.
        a = open(13);
        assertEquals("结余：¥ 87.50\n共 2 笔，本机保存", shown(a, "结余"));
        find(root(a), "支出 −12.50 元  午饭").performLongClick(); idle();
        // Button -1 is the dialog's positive button. Confirming the long-press dialog deletes the
        // expense, so the balance returns to 100.00.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick(); idle();
        assertEquals("结余：¥ 100.00\n共 1 笔，本机保存", shown(a, "结余"));
    }

    @Test public void newsComesFromTheService() {
        LocalServer.start();
        Activity a = open(14);
        click(root(a), "刷新今日资讯");
        waitForText(root(a), "内容日期：2026-11-21");
        assertTrue(shown(a, "来源：60s API").contains("\n\n1. 多地气象台发布寒潮预警"));
    }

    @Test public void countdownEndsAndThenReadsANewDuration() {
        Activity a = open(15);
        // 0 is outside the accepted range of 1 to 86400 seconds.
        type(a, "倒计时秒数", "0"); click(root(a), "开始");
        assertEquals("请输入1～86400秒", ShadowToast.getTextOfLatestToast());
        type(a, "倒计时秒数", "1"); click(root(a), "开始");
        // 1.2 seconds of fake time outlasts a 1-second countdown, so it reaches zero and opens the
        // 时间到 dialog.
        run(Duration.ofMillis(1200));
        assertEquals("00:00:00.0", shown(a, "00:"));
        assertEquals("时间到", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        type(a, "倒计时秒数", "5"); click(root(a), "开始");
        // A second 开始 press after 1 second of a 5-second countdown leaves 00:00:04.0.
        run(Duration.ofMillis(1000)); click(root(a), "开始");
        assertEquals("00:00:04.0", shown(a, "00:"));
    }

    @Test public void stopwatchPausesResumesAndResets() {
        Activity a = open(16);
        click(root(a), "开始"); run(Duration.ofMillis(1500)); click(root(a), "开始");
        run(Duration.ofSeconds(5)); click(root(a), "开始"); run(Duration.ofMillis(1000)); click(root(a), "开始");
        // Only running time counts: 1.5 s + 1 s = 2.5 s. The 5 s between the stop and the restart
        // are skipped.
        assertEquals("00:00:02.5", shown(a, "00:"));
        click(root(a), "重置");
        assertEquals("00:00:00.0", shown(a, "00:"));
    }

    @Test public void scoreboardCountsAndNeverGoesNegative() {
        Activity a = open(17);
        type(a, "队伍A", "红队");
        // A goes to 2. B goes 1, 0, 0, because the second −1 cannot take it below zero. The second
        // team keeps its default name B.
        for (String b : new String[] {"A队 +1", "A队 +1", "B队 +1", "B队 −1", "B队 −1"}) click(root(a), b);
        assertNotNull(find(root(a), "红队  2 : 0  B"));
        click(root(a), "比分归零");
        assertNotNull(find(root(a), "红队  0 : 0  B"));
    }

    @Test public void diceCoinAndVideoTools() {
        Activity a = open(18);
        TextView die = find(root(a), "⚄"); click(root(a), "投一次");
        assertTrue(die.getText().toString().matches("[1-6]"));
        a = open(19);
        TextView coin = find(root(a), "正 / 反"); click(root(a), "抛一次");
        assertTrue(coin.getText().toString().matches("正面|反面"));
        for (int tool = 20; tool <= 21; tool++) {
            a = open(tool);
            click(root(a), "选择视频");
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(VideoToolsActivity.class.getName(), next.getComponent().getClassName());
            // Tools 20 and 21 both open VideoToolsActivity, and only 21 sets the gif extra.
            assertEquals(tool == 21, next.getBooleanExtra("gif", false));
        }
    }

    @Test public void relativesRandomAndMortgage() {
        Activity a = open(22);
        pick(a, 0, 4); click(root(a), "计算称呼");
        assertNotNull(find(root(a), "外公 / 姥爷"));

        a = open(23);
        // Three distinct numbers from the range 1 to 3 must be exactly 1, 2 and 3.
        type(a, "最小", "1"); type(a, "最大", "3"); type(a, "生成数量", "3"); click(root(a), "不重复"); click(root(a), "生成随机数");
        String[] drawn = shown(a, "、").split("、"); Arrays.sort(drawn);
        assertArrayEquals(new String[] {"1", "2", "3"}, drawn);
        // Four distinct numbers cannot fit in a range of three, so the request is refused.
        type(a, "生成数量", "4"); click(root(a), "生成随机数");
        assertEquals("请检查整数范围与数量，不重复时数量不能超过范围", ShadowToast.getTextOfLatestToast());

        a = open(24);
        type(a, "贷款本金", "100"); type(a, "贷款年限", "30"); type(a, "年利率", "4.9"); click(root(a), "计算还款计划");
        // The figures match a loan of 1,000,000 at 4.9%/12 a month over 360 months, which means a
        // payment of 5307.27 and 360 × 5307.27 paid in total.
        assertEquals("每月还款：¥5307.27\n总利息：¥910616.19\n还款总额：¥1910616.19", shown(a, "每月还款"));
        pick(a, 0, 1); click(root(a), "计算还款计划");
        // Equal principal: 1,000,000/360 = 2777.78 a month. The first month adds 4083.33 of
        // interest, making 6861.11, and each month is 2777.78 × 0.049/12 = 11.34 less.
        assertEquals("首月：¥6861.11\n末月：¥2789.12\n每月递减：¥11.34\n总利息：¥737041.67", shown(a, "首月"));
        // A term of 2.5 years is refused because only whole years are accepted.
        type(a, "贷款年限", "2.5"); click(root(a), "计算还款计划");
        assertEquals("请填写有效本金、1～50年整数年限和0～30%的年利率", ShadowToast.getTextOfLatestToast());
    }
}
