package com.fenrinia.box;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 下载管理: the downloads this app queued, newest first. Each is recorded in prefs
 * legacy_download_meta under its DownloadManager id (DownloadButton and DownloadCompleteReceiver
 * read the same record).
 */
public class LegacyDownloadsActivity extends Activity {
    static final String META = "legacy_download_meta", INSTALLED = "legacy_installed_downloads";
    private LinearLayout body;

    /** Queues a game or app download; true only when DownloadManager took it. */
    static boolean enqueue(Context context, String url, String name, String pkg, String icon, String version) {
        return queue(context, "legacy_downloads", url, name, pkg, icon, version);
    }

    /** Queues a file with no package or version: the box's own update, or a task page's download (kept under its namespace). */
    static boolean enqueue(Activity activity, String url, String title) {
        return queue(activity, activity instanceof TaoJinActivity ? ((TaoJinActivity) activity).downloadNamespace() : "legacy_downloads", url, title, "", "", "");
    }

    private static boolean queue(Context context, String folder, String url, String name, String pkg, String icon, String version) {
        try {
            String file = URLUtil.guessFileName(url, null, "application/vnd.android.package-archive");
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url)).setTitle(name)
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, folder + "/" + file);
            long id = context.getSystemService(DownloadManager.class).enqueue(request);
            // url is kept exactly as given: DownloadButton finds the download by equals on it.
            context.getSharedPreferences(META, MODE_PRIVATE).edit().putString(String.valueOf(id), new JSONObject()
                    .put("url", url).put("name", name).put("package", pkg).put("icon", icon).put("version", version).toString()).apply();
            return true;
        } catch (Exception error) {
            Toast.makeText(context, "无法开始下载：" + error.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /** The download address of the version of pkg installed through the box, "" when unknown. */
    static String installedDownloadUrl(Context context, String pkg) {
        return context.getSharedPreferences(INSTALLED, MODE_PRIVATE).getString(pkg, "");
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved); Ui.window(this);
        body = GameUi.page(this, "下载管理", this::finish); render();
    }

    private void render() {
        body.removeAllViews();
        List<Long> ids = new ArrayList<>(); SharedPreferences meta = getSharedPreferences(META, MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : meta.getAll().entrySet()) {
            try { ids.add(Long.parseLong(entry.getKey())); } catch (NumberFormatException ignored) {}
        }
        // Ids grow with every download, so the highest is the newest.
        ids.sort((a, b) -> Long.compare(b, a));
        if (ids.isEmpty()) { GameUi.empty(this, body, "暂无下载记录", "下载的游戏和应用会显示在这里"); return; }
        for (long id : ids) {
            JSONObject record;
            try { record = new JSONObject(meta.getString(String.valueOf(id), "{}")); } catch (Exception bad) { continue; }
            LinearLayout row = Ui.row(this); Ui.pad(row, 14, 12, 14, 12); Ui.round(row, 0xFFFFFFFF, 16);
            LinearLayout.LayoutParams params = Ui.lp(this, -1, -2); params.bottomMargin = Ui.d(this, 10); body.addView(row, params);
            ImageView icon = new ImageView(this); icon.setImageResource(R.mipmap.icon); Ui.round(icon, 0xFFF0EEF8, 12);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP); LegacyImages.load(icon, record.optString("icon")); row.addView(icon, Ui.lp(this, 44, 44));
            LinearLayout text = Ui.col(this); Ui.pad(text, 12, 0, 8, 0); row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            text.addView(Ui.text(this, record.optString("name"), 15, GameUi.INK, true));
            String version = record.optString("version");
            if (!version.isEmpty()) { Ui.gap(text, 4); text.addView(Ui.text(this, "版本 " + version, 12, GameUi.MUTED, false)); }
            TextView action = Ui.text(this, "下载", 13, GameUi.ACCENT, true); action.setGravity(Gravity.CENTER); Ui.pad(action, 12, 8, 12, 8);
            Ui.round(action, 0xFFEEEBFB, 14); row.addView(action);
            // The button shows the state of the newest download of this address; a failed or
            // missing one is queued again in place of this record.
            DownloadButton.bind(this, action, action, record.optString("url"), view -> {
                if (enqueue(this, record.optString("url"), record.optString("name"), record.optString("package"), record.optString("icon"), version)) remove(id);
            });
            TextView delete = Ui.text(this, "删除", 13, GameUi.MUTED, false); Ui.pad(delete, 12, 8, 4, 8); row.addView(delete);
            delete.setOnClickListener(view -> remove(id));
        }
    }

    private void remove(long id) {
        getSystemService(DownloadManager.class).remove(id);
        getSharedPreferences(META, MODE_PRIVATE).edit().remove(String.valueOf(id)).apply();
        render();
    }
}
