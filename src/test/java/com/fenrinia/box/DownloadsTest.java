/*
 * Tests the download flow. LegacyDownloadsActivity.enqueue stores a JSON record in
 * legacy_download_meta under the DownloadManager id. The completion broadcast starts
 * InstallDownloadActivity. That activity opens the package installer, or the unknown-sources
 * settings first when installing is not allowed. The tests also cover the download list, which
 * shows records newest first and deletes them, and the game detail button, which moves between 下载,
 * 安装, 打开 and 更新.
 */
package com.fenrinia.box;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    static final String URL = "https://dl.example/apk/miaoxing-2.3.1.apk";
    final Application app = RuntimeEnvironment.getApplication();

    // The host numbers downloads from 0, the platform from 1: another app's download takes 0.
    @Before public void otherApp() { other(); }

    /**
     * Enqueues straight into DownloadManager, so no metadata record exists for this id.
     */
    long other() { return app.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(android.net.Uri.parse("https://dl.example/other.apk"))); }

    long queue(String url, String name) {
        assertTrue(LegacyDownloadsActivity.enqueue(app, url, name, "com.xinghe.miaoxing", "https://static.example/box/icon/miaoxing.png", "2.3.1"));
        // Returns the largest key in the metadata file, which is the id just enqueued while ids
        // grow.
        return app.getSharedPreferences("legacy_download_meta", Context.MODE_PRIVATE).getAll().keySet().stream().mapToLong(Long::parseLong).max().getAsLong();
    }

    /** DownloadManager's broadcast, to the receiver the manifest registers. */
    void completed(long id) {
        // setPackage limits the broadcast to this app's receivers. Idling lets the receiver run
        // before the assertions.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        TestViews.idle();
    }

    @Test public void aFinishedDownloadGoesToTheInstallerAndIsRemembered() throws Exception {
        long id = queue(URL, "喵星消消乐");
        JSONObject record = new JSONObject(app.getSharedPreferences("legacy_download_meta", Context.MODE_PRIVATE).getString(String.valueOf(id), ""));
        assertEquals(URL, record.getString("url")); assertEquals("com.xinghe.miaoxing", record.getString("package")); assertEquals("2.3.1", record.getString("version"));
        assertEquals(URL, shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id)).getUri().toString());
        // Marks the request finished so the completion broadcast refers to a successful download.
        shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        completed(id);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(InstallDownloadActivity.class.getName(), started.getComponent().getClassName());
        // The install screen is started from a receiver rather than an activity, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        InstallDownloadActivity install = Robolectric.buildActivity(InstallDownloadActivity.class, started).setup().get();
        Intent installer = shadowOf(install).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(URL, LegacyDownloadsActivity.installedDownloadUrl(app, "com.xinghe.miaoxing"));
        assertTrue(install.isFinishing());
    }

    @Test public void withoutInstallPermissionTheSettingsPageOpensFirst() {
        long id = queue(URL, "喵星消消乐");
        shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        InstallDownloadActivity install = Robolectric.buildActivity(InstallDownloadActivity.class,
                new Intent(app, InstallDownloadActivity.class).putExtra(InstallDownloadActivity.EXTRA_ID, id)).setup().get();
        Intent settings = shadowOf(install).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The "package:" data points the settings page at this app.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals("", LegacyDownloadsActivity.installedDownloadUrl(app, "com.xinghe.miaoxing"));
    }

    @Test public void anotherAppsDownloadIsIgnored() {
        // This download has no metadata record, so its completion starts nothing.
        long id = other();
        shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        completed(id);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void theDownloadListShowsNewestFirstAndDeletes() {
        queue(URL, "喵星消消乐"); long newer = queue("https://dl.example/apk/paoku-1.8.0.apk", "星际跑酷");
        ShadowDownloadManager.ShadowRequest running = shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(newer));
        // 500 of 1000 bytes is the "下载 50%" shown for the running download.
        running.setStatus(DownloadManager.STATUS_RUNNING); running.setTotalSize(1000); running.setBytesSoFar(500);
        LegacyDownloadsActivity list = Robolectric.buildActivity(LegacyDownloadsActivity.class).setup().get();
        View root = TestViews.root(list); String shown = TestViews.texts(root);
        assertTrue(shown, shown.indexOf("星际跑酷") < shown.indexOf("喵星消消乐") && shown.indexOf("星际跑酷") >= 0);
        assertTrue(shown.contains("版本 2.3.1"));
        TestViews.waitForText(root, "下载 50%");
        // The first 删除 belongs to the top row, the newer download. It removes both the row and its
        // metadata record.
        TestViews.click(root, "删除");
        assertNull(TestViews.find(root, "星际跑酷")); assertNotNull(TestViews.find(root, "喵星消消乐"));
        assertFalse(app.getSharedPreferences("legacy_download_meta", Context.MODE_PRIVATE).contains(String.valueOf(newer)));
        // Three requests existed: one from otherApp and two queued. Deleting one leaves 2.
        assertEquals(2, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        TestViews.click(root, "删除");
        assertNotNull(TestViews.find(root, "暂无下载记录"));
    }

    /** The detail page's button: installed, it says 打开, or 更新 while the catalogue's version is newer, which queues the game. */
    @Test public void theDetailButtonOpensOrUpdatesTheInstalledGame() throws Exception {
        JSONObject game = game();
        String pkg = game.getString("packageName");
        android.content.pm.PackageInfo installed = new android.content.pm.PackageInfo(); installed.packageName = pkg;
        installed.applicationInfo = new android.content.pm.ApplicationInfo(); installed.applicationInfo.packageName = pkg;
        android.content.pm.ResolveInfo launcher = new android.content.pm.ResolveInfo(); launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = pkg; launcher.activityInfo.name = pkg + ".Main";
        // Registers a launcher activity for the fake package so that a launch intent can be
        // resolved for 打开.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
        // With the installed version equal to the catalogue's, the button reads 打开. One version
        // lower, it reads 更新.
        installed.setLongVersionCode(game.getLong("versionCode")); shadowOf(app.getPackageManager()).installPackage(installed);
        TestViews.waitForText(TestViews.root(detail(game)), "打开");
        installed.setLongVersionCode(game.getLong("versionCode") - 1); shadowOf(app.getPackageManager()).installPackage(installed);
        Activity detail = detail(game);
        TestViews.waitForText(TestViews.root(detail), "更新");
        TestViews.click(TestViews.root(detail), "更新");
        java.util.List<String> queued = new java.util.ArrayList<>();
        // Collects the URLs of all records, because the id of the update download is not known
        // here.
        for (Object record : app.getSharedPreferences("legacy_download_meta", Context.MODE_PRIVATE).getAll().values()) queued.add(new JSONObject(record.toString()).getString("url"));
        assertTrue(queued.toString(), queued.contains(game.getString("downloadUrl")));
    }

    /** A finished download of a catalogue game: the detail button offers 安装, which opens the installer. */
    @Test public void theDetailButtonInstallsAFinishedDownload() throws Exception {
        JSONObject game = game();
        TestViews.click(TestViews.root(detail(game)), "下载");
        // DownloadButton.latest finds the id of the download the 下载 button queued, by its URL.
        long id = DownloadButton.latest(app, game.getString("downloadUrl"));
        shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Files.write(new File(app.getCacheDir(), "game.apk").toPath(), new byte[] {1});
        Robolectric.setupContentProvider(DownloadedFiles.class, "downloads");
        Activity detail = detail(game);
        View root = TestViews.root(detail);
        TestViews.waitFor(() -> TestViews.find(root, "安装").getText().toString().equals("安装"));
        TestViews.click(root, "安装");
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(InstallDownloadActivity.class.getName(), started.getComponent().getClassName());
        // The install screen receives the same DownloadManager id through EXTRA_ID.
        assertEquals(id, started.getLongExtra(InstallDownloadActivity.EXTRA_ID, -1));
    }

    /** The platform's downloads provider, which the host lacks: it serves the downloaded file. */
    public static class DownloadedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same cache file read-only. The provider's other operations do
            // nothing.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "game.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    JSONObject game() throws Exception {
        // This class has no @Before that starts the server, so game starts it itself.
        localserver.LocalServer.start();
        // Asks for page 1 of size 1, filtered by name 喵星, and returns the first entry of the list.
        return LegacyApi.publicCall(app, "Public/GetAllGame", LegacyApi.args("page", 1, "size", 1, "status", 1, "name", "喵星"))
            .getJSONObject("data").getJSONArray("List").getJSONObject(0);
    }

    Activity detail(JSONObject game) {
        // The game is passed to the detail page as a JSON string extra.
        return Robolectric.buildActivity(GameAppDetailActivity.class, new Intent(app, GameAppDetailActivity.class).putExtra("game", game.toString())).setup().get();
    }
}
