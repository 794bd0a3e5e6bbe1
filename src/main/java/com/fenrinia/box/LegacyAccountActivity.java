/*
 * Shows either the sign-in page or the signed-in account page, deciding again on each new intent.
 * A login counts as done when the intent says it succeeded or the legacy_session prefs hold a
 * non-blank token. The account page reads the stored userInfo JSON and uid from the same prefs.
 * hex() turns bytes into a lowercase hexadecimal string.
 */
package com.fenrinia.box;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** 登录 / 注册: WeChat sign-in while logged out; after it (or with a stored token) the signed-in user, then back to 我的. */
public class LegacyAccountActivity extends Activity {
    @Override protected void onCreate(Bundle b) { super.onCreate(b); Ui.window(this); show(getIntent()); }

    /** WechatSession.complete comes back with CLEAR_TOP|SINGLE_TOP, so a login may land here. */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); show(intent); }

    void show(Intent intent) {
        String token = getSharedPreferences("legacy_session", MODE_PRIVATE).getString("token", "").trim();
        // Either condition is enough, so the success extra shows the account page even before a
        // token is readable.
        if (intent.getBooleanExtra("wechat_login_success", false) || !token.isEmpty()) signedIn(); else login();
    }

    void login() {
        LinearLayout body = GameUi.page(this, "登录 / 注册", this::finish);
        GameUi.hero(this, body, "黑猫盒子", "登录 / 注册", "使用微信账号登录，未注册的账号将自动注册");
        body.addView(Ui.button(this, "微信登录", true, () -> WechatSession.authorize(this)), Ui.lp(this, -1, 48));
        Ui.gap(body, 16);
        LinearLayout terms = Ui.row(this); terms.setGravity(Gravity.CENTER); body.addView(terms, Ui.lp(this, -1, -2));
        terms.addView(Ui.text(this, "登录即表示同意", 12, GameUi.MUTED, false));
        // Starting without a kind extra makes LegacyAgreementActivity show 用户协议.
        link(terms, "《用户协议》", () -> startActivity(new Intent(this, LegacyAgreementActivity.class)));
        terms.addView(Ui.text(this, "和", 12, GameUi.MUTED, false));
        link(terms, "《隐私政策》", () -> LegacyAgreementActivity.open(this, "privacy"));
    }

    void link(LinearLayout row, String label, Runnable action) { TextView t = Ui.text(this, label, 12, GameUi.ACCENT, true); t.setOnClickListener(v -> action.run()); row.addView(t); }

    void signedIn() {
        JSONObject user;
        // Missing or malformed userInfo falls back to an empty object, so the page still shows its
        // defaults.
        try { user = new JSONObject(getSharedPreferences("legacy_session", MODE_PRIVATE).getString("userInfo", "{}")); } catch (Exception e) { user = new JSONObject(); }
        LinearLayout body = GameUi.page(this, "我的账号", this::finish);
        // Name tries user, then username, then userName; id falls back to the stored uid.
        String name = user.optString("user", user.optString("username", user.optString("userName", ""))), id = user.optString("id", getSharedPreferences("legacy_session", MODE_PRIVATE).getString("uid", ""));
        GameUi.hero(this, body, "已登录", name.isEmpty() ? "微信用户" : name, "ID:" + (id.isEmpty() ? "—" : id));
        // Index 4 is 我的 in the five-tab order of OldBoxUi.TABS.
        GameShellActivity.navigate(this, 4);
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // High nibble first, masked with 15 so negative bytes work: (byte)0xAF is -81, -81 >> 4 is
        // -6, and -6 & 15 is 10, giving 'a'; -81 & 15 is 15, giving 'f'.
        for (byte b : bytes) out.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return out.toString();
    }
}
