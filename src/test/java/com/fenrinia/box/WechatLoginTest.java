/*
 * Exercises WeChat login on LegacyAccountActivity against LocalServer. The account screen's button
 * starts WXEntryActivity, which the test builds from that intent; it finishes and starts an intent
 * back to the account screen. The first test follows a completed login into the legacy_session
 * prefs, the toast, the shown user name and the GameShellActivity launch on tab 4. The second
 * stores a different state in the wechat_login prefs first, then expects no session and the state
 * removed.
 */
package com.fenrinia.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import uni.UNI1C0FE4C.wxapi.WXEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class WechatLoginTest {
    /**
     * LocalServer is started once for the whole class, before any activity talks to it.
     */
    @BeforeClass public static void server() { LocalServer.start(); }

    static SharedPreferences prefs(String name) { return RuntimeEnvironment.getApplication().getSharedPreferences(name, Activity.MODE_PRIVATE); }

    /** 微信登录 on the account screen; the stand-in answers by starting the callback, which it returns. */
    static Intent authorize(ActivityController<LegacyAccountActivity> account) {
        TestViews.click(TestViews.root(account.get()), "微信登录");
        Intent callback = shadowOf(account.get()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), callback.getComponent().getClassName());
        return callback;
    }

    @Test public void wechatLoginStoresTheSessionAndShowsTheUser() throws Exception {
        ActivityController<LegacyAccountActivity> account = Robolectric.buildActivity(LegacyAccountActivity.class).setup();
        TestViews.click(TestViews.root(account.get()), "《隐私政策》");
        assertEquals("privacy", shadowOf(account.get()).getNextStartedActivity().getStringExtra("kind"));
        Intent callback = authorize(account);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, callback).setup().get();
        // The entry activity may finish some time after setup, so the test polls isFinishing.
        TestViews.waitFor(entry::isFinishing);
        Intent back = shadowOf(entry).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("wechat_login_success", false));
        assertFalse(prefs("legacy_session").getString("token", "").isEmpty());
        // The user name is taken from the stored userInfo JSON, so the later check does not depend
        // on which name the server hands out.
        String name = new JSONObject(prefs("legacy_session").getString("userInfo", "{}")).getString("username");
        assertEquals("微信登录成功", ShadowToast.getTextOfLatestToast());
        // Delivering the back intent to the existing account screen is what makes it show the user
        // and start the shell.
        account.newIntent(back);
        TestViews.waitForText(TestViews.root(account.get()), name);
        Intent shell = shadowOf(account.get()).getNextStartedActivity();
        assertEquals(GameShellActivity.class.getName(), shell.getComponent().getClassName());
        assertEquals(4, shell.getIntExtra("tab", 0));
    }

    @Test public void aReplyForAnotherAttemptSignsNobodyIn() {
        ActivityController<LegacyAccountActivity> account = Robolectric.buildActivity(LegacyAccountActivity.class).setup();
        Intent callback = authorize(account);
        // Replacing the stored state with another value makes the reply look like one for a
        // different attempt.
        prefs("wechat_login").edit().putString("state", "another-attempt").commit();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, callback).setup().get();
        TestViews.idle();
        assertTrue(entry.isFinishing());
        assertEquals("微信授权未完成，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs("legacy_session").getString("token", ""));
        // A refused reply must also drop the stored state.
        assertFalse(prefs("wechat_login").contains("state"));
    }
}
