/*
 * Installs a package that DownloadManager finished, keyed by the download id in its intent.
 * onCreate installs at once when the app may request installs; otherwise it opens the
 * unknown-sources settings page and re-checks in onActivityResult. install() resolves the file,
 * records the package's download address from its legacy_download_meta record, launches the system
 * installer and finishes either way.
 */
package com.fenrinia.box;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Hands a finished download to the package installer, first sending the user to the settings page
 * that lets this app install packages when it may not yet.
 */
public class InstallDownloadActivity extends Activity {
    static final String EXTRA_ID = "download_id";
    private long id;

    static void open(Context context, long id) {
        Intent intent = new Intent(context, InstallDownloadActivity.class).putExtra(EXTRA_ID, id);
        // Starting an activity from a non-Activity context needs a new task, or Android throws.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        id = getIntent().getLongExtra(EXTRA_ID, -1);
        if (getPackageManager().canRequestPackageInstalls()) install();
        else startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())), 1);
    }

    /**
     * Request and result codes are ignored; only the current permission decides between installing
     * and giving up.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (getPackageManager().canRequestPackageInstalls()) install();
        else { Toast.makeText(this, "请允许黑猫盒子安装应用后重试", Toast.LENGTH_LONG).show(); finish(); }
    }

    private void install() {
        // A missing extra gives -1, and DownloadManager yields null for an id without a successful
        // file; both end in the not-found toast.
        Uri file = id <= 0 ? null : getSystemService(DownloadManager.class).getUriForDownloadedFile(id);
        if (file == null) { Toast.makeText(this, "安装包不存在，请重新下载", Toast.LENGTH_SHORT).show(); finish(); return; }
        try {
            // The address is recorded now so the catalog can tell this installed version from a newer one.
            JSONObject record = new JSONObject(getSharedPreferences(LegacyDownloadsActivity.META, MODE_PRIVATE).getString(String.valueOf(id), "{}"));
            if (!record.optString("package").isEmpty()) getSharedPreferences(LegacyDownloadsActivity.INSTALLED, MODE_PRIVATE).edit()
                    .putString(record.optString("package"), record.optString("url")).apply();
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception error) {
            Toast.makeText(this, "无法打开安装程序：" + error.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // Reached on success and on error alike, so this screen closes after every install
        // attempt.
        finish();
    }
}
