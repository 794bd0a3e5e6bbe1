/*
 * Tests the bounty page in two states. Logged out, both task entries lead to the account screen,
 * and the guide opens the wallet with the task-points guide flag set. Logged in, the page shows
 * the user's id and points, and each task entry starts its own task activity. The task helper
 * builds that activity from the started intent and calls the WebView's client directly through
 * navigate. It checks the address loaded, that a page of the same site stays in the WebView, and
 * that a look-alike host is sent outside.
 */
package com.fenrinia.box;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BountyTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void server() { LocalServer.start(); }

    @Test public void loggedOutThePageAsksToLogIn() {
        LegacyBountyActivity bounty = Robolectric.buildActivity(LegacyBountyActivity.class).setup().get();
        View root = TestViews.root(bounty); String shown = TestViews.texts(root);
        assertTrue(shown, shown.contains("未登录") && shown.contains("登录 / 注册") && shown.contains("赏金专区"));
        TestViews.click(root, "发现多样任务");
        assertEquals(LegacyAccountActivity.class.getName(), shadowOf(bounty).getNextStartedActivity().getComponent().getClassName());
        TestViews.click(root, "积分提现");
        assertEquals(LegacyAccountActivity.class.getName(), shadowOf(bounty).getNextStartedActivity().getComponent().getClassName());
        TestViews.click(root, "玩法说明");
        Intent guide = shadowOf(bounty).getNextStartedActivity();
        assertEquals(LegacyWalletActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(guide.getBooleanExtra(LegacyWalletActivity.EXTRA_TASK_POINTS_GUIDE, false));
    }

    @Test public void loggedInThePageShowsPointsAndOpensEachTaskPage() throws Exception {
        TestViews.signIn();
        // Empties the queue of activities that signIn started, so the later getNextStartedActivity
        // calls see only what the bounty page starts.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        String uid = app.getSharedPreferences("legacy_session", Context.MODE_PRIVATE).getString("uid", "");
        LegacyBountyActivity bounty = Robolectric.buildActivity(LegacyBountyActivity.class).setup().get();
        View root = TestViews.root(bounty);
        // The points arrive from LocalServer, so the test waits for them before reading the page.
        TestViews.waitForText(root, "68500");
        String shown = TestViews.texts(root);
        // The page shows 68500 points as 约 6.85 元, which is 68500 / 10000.
        assertTrue(shown, shown.contains("微信用户" + uid) && shown.contains("ID：" + uid) && shown.contains("约 6.85 元") && !shown.contains("登录 / 注册"));
        TestViews.click(root, "利用碎片时间");
        task(shadowOf(bounty).getNextStartedActivity(), TaoJinActivity.class, "https://taojin.example/task?userId=" + uid, "https://m.taojin.example/list");
        TestViews.click(root, "发现多样任务");
        XuanShangActivity xuanShang = (XuanShangActivity) task(shadowOf(bounty).getNextStartedActivity(), XuanShangActivity.class,
                "https://appunion.xuanshangwa.com.cn/task?userId=" + uid, "https://appunion.xuanshangwa.com.cn/task_union_1");
        // XuanShangActivity turns content access back on in its hook, which TaoJinActivity
        // switches off by default.
        assertTrue(xuanShang.web.getSettings().getAllowContentAccess());
    }

    /** Opens the task page as started, checks the address it loads, a page of its site and an outside page. */
    TaoJinActivity task(Intent started, Class<? extends TaoJinActivity> page, String address, String inside) {
        assertEquals(page.getName(), started.getComponent().getClassName());
        // Builds the task activity with the started intent so that its EXTRA_URL reaches onCreate.
        TaoJinActivity task = Robolectric.buildActivity(page, started).setup().get();
        assertEquals(address, shadowOf(task.web).getLastLoadedUrl());
        assertFalse(navigate(task.web, inside));
        // A host that only begins with taojin.example but belongs to another domain is refused.
        // Returning true means the WebView's load was cancelled.
        assertTrue(navigate(task.web, "https://taojin.example.evil.example/"));
        Intent outside = shadowOf(task).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction()); assertEquals("https://taojin.example.evil.example/", outside.getDataString());
        return task;
    }

    static boolean navigate(WebView web, String url) {
        // A dynamic proxy of WebResourceRequest that answers getUrl and returns null for every
        // other method. That is enough because the client reads only getUrl.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request);
    }
}
