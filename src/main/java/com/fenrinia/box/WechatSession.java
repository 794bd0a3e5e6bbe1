/*
 * Runs both halves of a WeChat login: authorize sends a SendAuth request for snsapi_userinfo after
 * storing a random state that expires five minutes later, and complete trades the returned code
 * through LegacyApi for a token and user record, saves them as the legacy session and opens
 * LegacyAccountActivity. All work after the network call is posted back to the UI thread, and the
 * calling activity is finished whether login succeeds or fails.
 */
package com.fenrinia.box;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.UUID;

import org.json.JSONObject;

public final class WechatSession {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    public static void authorize(Activity activity) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
        api.registerApp(APP_ID);
        if (!api.isWXAppInstalled()) {
            Toast.makeText(activity, "请先安装微信", Toast.LENGTH_SHORT).show();
            return;
        }
        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        request.state = UUID.randomUUID().toString();
        SharedPreferences prefs = activity.getSharedPreferences("wechat_login", Activity.MODE_PRIVATE);
        // commit writes synchronously, so the state and its expiry (now + 300,000 ms) are stored
        // before WeChat opens; if the write fails no request is sent.
        if (!prefs.edit().putString("state", request.state)
                .putLong("expires", System.currentTimeMillis() + 5 * 60_000L).commit()) {
            Toast.makeText(activity, "无法保存授权状态，请重试", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!api.sendReq(request)) {
            // clear drops the whole wechat_login store, state and expiry, so a request that never
            // left leaves no pending state behind.
            prefs.edit().clear().apply();
            Toast.makeText(activity, "无法打开微信授权，请检查微信安装状态", Toast.LENGTH_LONG).show();
        }
    }

    public static void complete(Activity activity, String code) {
        // The network call runs on its own thread because LegacyApi.call is made here
        // synchronously.
        new Thread(() -> {
            try {
                JSONObject data = LegacyApi.call(activity, "base/WXLogin", LegacyApi.args("code", code))
                        .getJSONObject("data");
                String token = data.getString("token");
                JSONObject user = data.getJSONObject("userInfo");
                String uid = user.getString("id");
                // Missing keys already throw from getString; this also rejects keys present but
                // empty, and both end in the failure toast.
                if (token.isEmpty() || uid.isEmpty()) {
                    throw new IllegalStateException("登录返回信息不完整");
                }
                // A new login resets device_authorization_ok and removes device_authorized_at, so
                // no earlier device authorization carries over; apply saves asynchronously.
                activity.getSharedPreferences("legacy_session", Activity.MODE_PRIVATE).edit()
                        .putString("token", token).putString("uid", uid)
                        .putString("userInfo", GameProfile.safe(user).toString())
                        .putBoolean("device_authorization_ok", false)
                        .remove("device_authorized_at").apply();
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, "微信登录成功", Toast.LENGTH_SHORT).show();
                    // CLEAR_TOP with SINGLE_TOP reuses an existing LegacyAccountActivity in the
                    // task and removes activities above it.
                    activity.startActivity(new Intent(activity, LegacyAccountActivity.class)
                            .putExtra("wechat_login_success", true)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    activity.finish();
                });
            } catch (Exception exception) {
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, "微信登录失败：" + exception.getMessage(),
                            Toast.LENGTH_LONG).show();
                    activity.finish();
                });
            }
        }, "wechat-login").start();
    }
}
