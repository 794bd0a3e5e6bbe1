/*
 * Fills the points page on every resume. When logged out, meaning no non-blank token in
 * legacy_session, it shows fixed placeholders. When logged in, it shows the stored user at once
 * and fetches the point total from Task/GetSummary on a background thread. A generation counter
 * lets only the newest fetch update the views, and the task and wallet actions send logged-out
 * users to the account screen.
 */
package com.fenrinia.box;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

/** 赏金 (tab 2): the task points page of BountyPointsView, filled on every resume. */
public class LegacyBountyActivity extends Activity {
    static final String XUANSHANG_HOST = "appunion.xuanshangwa.com.cn";
    private BountyPointsView view;
    /**
     * Bumped on each resume; a fetch whose captured value no longer matches has been superseded,
     * and its result is dropped.
     */
    private int generation;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        view = new BountyPointsView(this); setContentView(view.root); Ui.window(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // Incremented even when logged out, so a fetch started before a logout cannot overwrite
        // the placeholders.
        int current = ++generation;
        if (!logged()) {
            view.name.setText("未登录"); view.account.setText("登录后参与任务，赚取积分"); view.accountAction.setVisibility(View.VISIBLE);
            view.balance.setText("0"); view.summary.setText("登录后查看积分明细"); view.compactAccount.setText("未登录"); view.compactBalance.setText("0 积分");
            return;
        }
        JSONObject user;
        try { user = new JSONObject(getSharedPreferences("legacy_session", MODE_PRIVATE).getString("userInfo", "{}")); } catch (Exception bad) { user = new JSONObject(); }
        String name = user.optString("user", user.optString("username", user.optString("userName", ""))); if (name.isEmpty()) name = "黑猫用户";
        // The shown id prefers userInfo's id and falls back to the stored uid.
        view.name.setText(name); view.account.setText("ID：" + user.optString("id", uid())); view.accountAction.setVisibility(View.GONE);
        view.compactAccount.setText(name);
        new Thread(() -> {
            String points, summary;
            try {
                // A missing data object throws and lands in the catch, while a missing taskCoin
                // reads as 0. For example, 12345 points move four places to 1.2345 and round down
                // to 1.23 元.
                long coin = LegacyApi.call(this, "Task/GetSummary", LegacyApi.args()).getJSONObject("data").optLong("taskCoin");
                // 10000 points are worth 1 yuan.
                points = String.valueOf(coin); summary = "约 " + new BigDecimal(coin).movePointLeft(4).setScale(2, RoundingMode.DOWN).toPlainString() + " 元 · 积分明细 ›";
            } catch (Exception error) { points = "—"; summary = "积分获取失败：" + error.getMessage(); }
            String shownPoints = points, shownSummary = summary;
            runOnUiThread(() -> {
                // Skips a late result when a newer resume has run or the activity is gone.
                if (current != generation || isDestroyed()) return;
                view.balance.setText(shownPoints); view.summary.setText(shownSummary); view.compactBalance.setText(shownPoints + " 积分");
            });
        }, "bounty-summary").start();
    }

    private String uid() { return getSharedPreferences("legacy_session", MODE_PRIVATE).getString("uid", ""); }
    private boolean logged() { return !getSharedPreferences("legacy_session", MODE_PRIVATE).getString("token", "").trim().isEmpty(); }

    void openAccount() { startActivity(new Intent(this, LegacyAccountActivity.class)); }
    void openPointsHistory() { openPointsWallet(LegacyWalletActivity.EXTRA_TASK_POINTS_HISTORY); }
    void openPointsGuide() { openPointsWallet(LegacyWalletActivity.EXTRA_TASK_POINTS_GUIDE); }
    /** 玩法说明 is open to all; the points pages need a session, so logged out they open the account screen. */
    void openPointsWallet(String extra) {
        // For example, when logged out the history page opens the account screen, while the guide
        // still opens.
        if (!logged() && !extra.equals(LegacyWalletActivity.EXTRA_TASK_POINTS_GUIDE)) { openAccount(); return; }
        startActivity(new Intent(this, LegacyWalletActivity.class).putExtra(extra, true));
    }

    /** Opens 淘金 or 悬赏 for the signed-in user; logged out, the account screen instead. */
    void openTask(View button, boolean bounty) {
        if (!logged()) { openAccount(); return; }
        // The address is https on the chosen host, with path /task and the stored uid as an
        // encoded userId parameter; an empty uid is still appended.
        String address = Uri.parse("https://" + (bounty ? XUANSHANG_HOST : TaoJinActivity.HOST) + "/task").buildUpon()
                .appendQueryParameter("userId", uid()).build().toString();
        startActivity(new Intent(this, bounty ? XuanShangActivity.class : TaoJinActivity.class).putExtra(TaoJinActivity.EXTRA_URL, address));
    }

    /** True for an https address on host or one of its subdomains. */
    static boolean allowed(String url, String host) {
        Uri uri = Uri.parse(url); String name = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        // The dot before host matters: with host a.cn, both a.cn and x.a.cn pass but xa.cn fails.
        // The host is lower-cased first, and any scheme but https fails.
        return "https".equalsIgnoreCase(uri.getScheme()) && (name.equals(host) || name.endsWith("." + host));
    }
}
