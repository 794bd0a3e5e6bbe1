/*
 * Robolectric tests for the wallet and profile screens, signed in against the local server before
 * each test. They cover the home profile and commission total, coin and task withdrawals including
 * a retried submit, the invite QR code, points history, announcements, contact and about details,
 * the backend address, settings, update check and logout. Confirmation and result dialogs are
 * answered through ShadowAlertDialog, and copied text is read back from the system clipboard.
 */
package com.fenrinia.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;


import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LegacyWalletActivityTest {
    Application app; JSONObject user;

    @Before public void signIn() throws Exception {
        LocalServer.start(); app = RuntimeEnvironment.getApplication();
        user = TestViews.signIn();
        // Signing in may start activities; draining the queue here keeps the tests'
        // getNextStartedActivity calls from picking those up.
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    LegacyWalletActivity open(Intent intent) { return Robolectric.buildActivity(LegacyWalletActivity.class, intent).setup().get(); }

    /**
     * The profile loads asynchronously, so home() returns only once the user's ID line is shown.
     */
    LegacyWalletActivity home() { LegacyWalletActivity wallet = open(null); TestViews.waitForText(TestViews.root(wallet), "ID:" + user.optString("id")); return wallet; }

    /**
     * Checks the title of the latest dialog first, so a wrong dialog fails the test instead of
     * being confirmed.
     */
    static void confirm(String title) { AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog(); assertEquals(title, shadowOf(dialog).getTitle()); dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); }

    /** Waits for the next dialog showing that message and returns it. */
    static AlertDialog answer(String message) {
        // Matching with startsWith lets callers pass only the leading lines of a message that
        // continues over more lines.
        TestViews.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(message));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Reads the first item of the primary clip, which is where the copy buttons put their text.
     */
    String clipboard() { return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString(); }

    @Test public void homeShowsTheProfileAndAllCommission() {
        View root = TestViews.root(home());
        TestViews.waitForText(root, "418000"); // 349500 coins over all companies + 68500 task points
        assertNotNull(TestViews.find(root, user.optString("username")));
        assertNotNull(TestViews.find(root, "个人用户"));
        assertNotNull(TestViews.find(root, "最近登录：" + user.optString("loginTime")));
    }

    @Test public void coinWithdrawalFromOneCompanyLowersItsBalance() {
        LegacyWalletActivity wallet = home(); View root = TestViews.root(wallet);
        TestViews.click(root, "金币提现");
        TestViews.waitForText(root, "青木网络科技有限公司");
        TestViews.click(root, "星河互动娱乐有限公司");
        TestViews.waitForText(root, "今日金币");
        // The chosen company's own coin balance is shown, not the total across companies.
        assertNotNull(TestViews.find(root, "256000"));
        TestViews.click(root, "确认提现 ¥20.00");
        confirm("确认广告金币提现");
        // The result dialog states the amount and the fee, 1.20 on a 20.00 withdrawal, and must be
        // dismissed before the balance refreshes.
        answer("申请已提交\n金额：20.00\n手续费：1.20").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 256000 − 56000 = 200000 coins were spent for ¥20, that is 10000 coins per yuan.
        TestViews.waitForText(root, "56000");
    }

    @Test public void aShortCompanyBalanceCannotBeWithdrawn() {
        View root = TestViews.root(home());
        TestViews.click(root, "金币提现");
        TestViews.waitForText(root, "青木网络科技有限公司");
        TestViews.click(root, "青木网络科技有限公司");
        TestViews.waitForText(root, "当前公司金币不足，达到所需金币后可提现");
        // When the company's coins fall short, the withdraw button stays disabled instead of
        // failing on submit.
        assertFalse(TestViews.find(root, "确认提现 ¥20.00").isEnabled());
    }

    @Test public void taskWithdrawalIsListedInTheRecords() {
        View root = TestViews.root(home());
        TestViews.click(root, "任务提现");
        TestViews.waitForText(root, "可提现 68500 积分");
        // 68500 points shown as 6.85 元 means 10000 points per yuan, so ¥10 needs 100000 points and
        // is refused below.
        assertNotNull(TestViews.find(root, "6.85 元"));
        TestViews.click(root, "¥ 10");
        assertEquals("当前任务积分不足，完成更多任务后再来提现吧", TestViews.find(root, "积分不足").getText().toString());
        TestViews.click(root, "¥ 5");
        TestViews.click(root, "确认提现 ¥5.00");
        confirm("确认任务提现");
        answer("申请已提交").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestViews.waitForText(root, "5 元 · 待审核");
    }

    @Test public void aRetriedTaskWithdrawalIsCountedOnce() throws Exception {
        View root = TestViews.root(home());
        TestViews.click(root, "任务提现");
        TestViews.waitForText(root, "可提现 68500 积分");
        // An earlier submit of 5 元 reached the server but its answer was lost: its id is still pending.
        String pending = "withdraw-" + user.getString("id") + "-5";
        // The pending key is built from the user id and the amount, so the next submit of the same
        // amount reuses request id "task-lost" instead of making a new one.
        app.getSharedPreferences("legacy_pending", 0).edit().putString(pending, "task-lost").commit();
        // Sends that earlier request directly, so the server has already recorded it before the
        // button is pressed.
        LegacyApi.call(app, "Task/ApplyWithdraw", LegacyApi.args("amount", 5, "requestId", "task-lost"));
        TestViews.click(root, "确认提现 ¥5.00");
        confirm("确认任务提现");
        answer("申请已提交").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestViews.waitForText(root, "5 元 · 待审核");
        // Splitting on the record text counts its occurrences; exactly one shows the server kept a
        // single withdrawal for the reused id.
        assertEquals(1, TestViews.texts(root).split("5 元 · 待审核", -1).length - 1);
        // A successful answer clears the pending request id.
        assertFalse(app.getSharedPreferences("legacy_pending", 0).contains(pending));
        // Only one 5 元 withdrawal was charged: 68500 − 50000 = 18500.
        assertEquals(18500, LegacyApi.call(app, "Task/GetSummary", new JSONObject()).getJSONObject("data").getLong("taskCoin"));
    }

    @Test public void inviteShowsTheLinkAsQrCodeAndCopiesIt() throws Exception {
        View root = TestViews.root(home());
        TestViews.click(root, "邀请好友");
        String link = "https://portal.example/company/box/register.html?userId=" + user.getString("adminUserId") + "&companySign=" + user.getString("companySign");
        TestViews.waitForText(root, link);
        Bitmap qr = null;
        // The QR code is the ImageView holding a bitmap drawable; the loop keeps the last such
        // view found.
        for (View v : TestViews.all(root)) if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) qr = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()]; qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Decoding the bitmap with ZXing proves that the code encodes exactly the link shown as
        // text.
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        TestViews.click(root, "复制分享链接");
        assertEquals(link, clipboard());
        TestViews.waitForText(root, "个人用户");
    }

    @Test public void pointsHistoryListsTheTaskRewards() {
        LegacyWalletActivity wallet = open(new Intent(app, LegacyWalletActivity.class).putExtra(LegacyWalletActivity.EXTRA_TASK_POINTS_HISTORY, true));
        TestViews.waitForText(TestViews.root(wallet), "淘金任务 · 喵星消消乐 第20关\n+12000 积分");
        for (View v : TestViews.all(TestViews.root(wallet))) if ("返回".contentEquals(String.valueOf(v.getContentDescription()))) v.performClick();
        assertTrue(wallet.isFinishing()); // opened straight from the extra, back leaves the wallet
    }

    @Test public void announcementsMergeTheKnownNotices() {
        View root = TestViews.root(home());
        // The announcements button has no text, so it is found by its content description.
        for (View v : TestViews.all(root)) if ("公告".contentEquals(String.valueOf(v.getContentDescription()))) v.performClick();
        TestViews.waitForText(root, "1. 黑猫盒子新版已上线");
        // The known notices are joined into one text block, with a blank line before each numbered
        // item.
        assertTrue(TestViews.find(root, "1. 黑猫盒子新版已上线").getText().toString().contains("\n\n6. 客服在线时间"));
        assertNotNull(TestViews.find(root, "本周新增《修仙模拟器》"));
    }

    @Test public void contactAndAboutCopyTheirDetails() {
        LegacyWalletActivity wallet = home(); View root = TestViews.root(wallet);
        TestViews.click(root, "联系我们");
        TestViews.click(root, "复制QQ号");
        assertEquals("10000001", clipboard());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        // home() returns to the main wallet page within the same activity, so "About us" can be
        // tapped on the same root.
        wallet.home();
        TestViews.click(root, "关于我们");
        assertNotNull(TestViews.find(root, "Version 9.1.8"));
        TestViews.click(root, "复制联系信息");
        assertEquals("示例科技有限公司\n13000000000\nsupport-01", clipboard());
    }

    @Test public void backendAddressIsCopied() {
        TestViews.click(TestViews.root(home()), "后台地址");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The copy button lives in the dialog's own window, so the search starts from the dialog's
        // decor view.
        TestViews.click(dialog.getWindow().getDecorView(), "复制地址");
        assertEquals("https://admin.backend.example", clipboard());
        // Copying also closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test public void settingsSwitchTheBoxAndOpenTheAgreements() {
        LegacyWalletActivity wallet = home(); View root = TestViews.root(wallet);
        TestViews.click(root, "设置");
        TestViews.click(root, "盒子切换");
        // Picking the game box stores start_in_game_box in the "box" preferences; MainActivityTest
        // shows that this flag sends the next launch to the game shell.
        TestViews.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "游戏盒子");
        assertTrue(app.getSharedPreferences("box", 0).getBoolean("start_in_game_box", false));
        assertEquals("下次启动将进入游戏盒子", ShadowToast.getTextOfLatestToast());
        // The user agreement is opened without a "kind" extra, so its expected value is null.
        String[][] pages = {{"用户协议", null}, {"隐私政策", "privacy"}, {"权限管理", "permissions"}};
        for (String[] page : pages) {
            TestViews.click(root, page[0]);
            Intent started = shadowOf(wallet).getNextStartedActivity();
            assertEquals(LegacyAgreementActivity.class.getName(), started.getComponent().getClassName());
            // Each settings row opens LegacyAgreementActivity and tells the pages apart only by
            // the "kind" extra.
            assertEquals(page[1], started.getStringExtra("kind"));
        }
    }

    @Test public void checkUpdateOffersTheNewVersion() {
        View root = TestViews.root(home());
        TestViews.click(root, "设置");
        TestViews.click(root, "检查更新");
        TestViews.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The update check fetches version data and offers the newer version in an alert titled
        // with that version.
        assertEquals("发现新版本 9.2.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test public void logoutClearsTheSession() {
        LegacyWalletActivity wallet = home(); View root = TestViews.root(wallet);
        TestViews.click(root, "设置");
        TestViews.click(root, "退出登录");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestViews.idle();
        // Logout removes the stored session token and then finishes the wallet.
        assertNull(app.getSharedPreferences("legacy_session", 0).getString("token", null));
        assertTrue(wallet.isFinishing());
    }
}
