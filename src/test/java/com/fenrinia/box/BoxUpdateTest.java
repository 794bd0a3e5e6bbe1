/*
 * Tests BoxUpdate.check against LocalServer. When the served version is newer, a dialog offers the
 * download, and its positive button records the APK in legacy_download_meta under the name 黑猫盒子更新.
 * When the served version equals the running version, only the up-to-date toast appears and no
 * dialog opens.
 */
package com.fenrinia.box;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.lang.reflect.Field;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BoxUpdateTest {
    @Before public void server() { LocalServer.start(); }

    @Test public void aNewerVersionOffersItsDownload() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BoxUpdate.check(activity, true, () -> true);
        TestViews.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(TestViews.texts(dialog.getWindow().getDecorView()).contains("发现新版本 9.2.0"));
        assertEquals("下载更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Reads any record from the metadata file, because the update download is expected to be
        // its only entry.
        JSONObject record = new JSONObject(activity.getSharedPreferences("legacy_download_meta", Context.MODE_PRIVATE).getAll().values().iterator().next().toString());
        assertEquals("https://dl.example/box/BlackCatBox-9.2.0.apk", record.getString("url")); assertEquals("黑猫盒子更新", record.getString("name"));
    }

    @Test public void theCurrentVersionSaysSo() throws Exception {
        // The local server's data names 9.2.0; for this check it names the running version.
        Field field = LocalServer.class.getDeclaredField("data"); field.setAccessible(true);
        // The data is a static field shared by every test, so the edit is reverted in the finally
        // block below.
        JSONObject app = ((JSONObject) field.get(null)).getJSONObject("apps").getJSONObject("BlackCatBox");
        // The versionCode key receives the version name string.
        String served = app.getString("versionCode"); app.put("versionCode", BuildConfig.VERSION_NAME);
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            BoxUpdate.check(activity, true, () -> true);
            TestViews.waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
            // A version that matches shows no dialog at all.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally { app.put("versionCode", served); }
    }
}
