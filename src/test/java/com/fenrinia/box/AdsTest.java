/*
 * Checks that the ad slots added by GameAdSlots stay empty until the "tool_privacy" consent flag
 * is set. The test builds one page before consent and one after. It then checks that the ad SDK
 * was started with the expected app id and with IMEI listed in its denied device info. LocalServer
 * is started before each test.
 */
package com.fenrinia.box;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.anythink.core.api.ATSDK;

import java.time.Duration;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before public void server() { LocalServer.start(); }

    /** A page with a banner slot and a feed slot, given time to request. */
    static LinearLayout page() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout page = Ui.col(activity); activity.setContentView(page);
        GameAdSlots.add(activity, page, "test_banner", false); GameAdSlots.add(activity, page, "test_feed", true);
        // Advances the main looper by one second of fake time so the slots can send their ad
        // requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return page;
    }

    @Test public void bannerAndFeedLoadOnlyAfterConsent() {
        Context app = RuntimeEnvironment.getApplication();
        // Resets the SDK's static fields so the check starts from an SDK that is not started,
        // whatever earlier tests did.
        ATSDK.appId = null; ATSDK.started = false; ATSDK.deniedDeviceInfo = java.util.Collections.emptyList();
        LinearLayout before = page();
        // Children 0 and 1 are the banner and feed slots, in the order they were added. A total of
        // 0 means neither slot holds a view.
        assertEquals(0, ((FrameLayout) before.getChildAt(0)).getChildCount() + ((FrameLayout) before.getChildAt(1)).getChildCount());
        app.getSharedPreferences("tool_privacy", Context.MODE_PRIVATE).edit().putBoolean("accepted_device_policy_20261121", true).apply();
        LinearLayout after = page();
        TestViews.waitFor(() -> TestViews.find(after.getChildAt(0), "广告") != null && TestViews.find(after.getChildAt(1), "广告") != null);
        // Consent given later does not fill the slots of the page built before it.
        assertNull(TestViews.find(before, "广告"));
        assertEquals("a65f0c2d18e3b7", ATSDK.appId);
        assertTrue(ATSDK.started && ATSDK.deniedDeviceInfo.contains(ATSDK.IMEI));
    }
}
