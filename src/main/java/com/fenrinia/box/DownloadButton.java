/*
 * Ties a label and a clickable view to the state of the DownloadManager download recorded for a
 * URL, polling while the label is visible. `run` hands `readState` to a shared worker pool and
 * posts the result back to the label's thread. A generation counter and a `querying` flag make
 * sure one query runs at a time and that stale results are dropped. A click opens the installed,
 * up-to-date app, installs a verified finished download, or calls the retry listener, then polls
 * again at once. Attaching starts polling and detaching stops it.
 */
package com.fenrinia.box;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class DownloadButton implements View.OnAttachStateChangeListener, Runnable {
    /**
     * Shared by every button, so at most two state queries run at once across the process.
     */
    private static final ExecutorService WORKER = Executors.newFixedThreadPool(2);
    final Activity activity; final TextView button; final View target; final String url;
    /**
     * Volatile because it is set on the UI thread and read by `readState` on a worker thread.
     */
    final View.OnClickListener retry; final CharSequence original; private volatile JSONObject app;
    /**
     * `completed` is the installable download id, or -1 when there is none. Bumping `generation`
     * invalidates any query still in flight.
     */
    long completed = -1; private boolean querying; private int generation;

    DownloadButton(Activity activity, TextView button, View target, String url, View.OnClickListener retry) {
        this.activity = activity; this.button = button; this.target = target; this.url = url; this.retry = retry;
        // The initial text is kept as the fallback label for buttons bound without an app record.
        original = button.getText(); target.setOnClickListener(view -> {
            Intent launch = app == null ? null : activity.getPackageManager().getLaunchIntentForPackage(app.optString("packageName"));
            if (launch != null && !LegacyCatalogActivity.needsUpdate(activity, app)) activity.startActivity(launch);
            else if (completed > 0) install(); else retry.onClick(view); button.removeCallbacks(this); run();
        });
        // A view that is already attached gets no attach callback, so polling starts here.
        button.addOnAttachStateChangeListener(this); if (button.isAttachedToWindow()) run();
    }

    static void bind(Activity activity, TextView button, View target, String url, View.OnClickListener retry) {
        new DownloadButton(activity, button, target, url, retry);
    }

    static void bind(Activity activity, TextView button, View target, JSONObject app, View.OnClickListener retry) {
        DownloadButton downloadButton = new DownloadButton(activity, button, target, app.optString("downloadUrl"), retry);
        // The app record is set after construction, so this explicit run refreshes with
        // package-aware labels; clearing querying lets it start even while the constructor's query
        // runs, whose result its newer generation then drops.
        downloadButton.app = app; downloadButton.querying = false; downloadButton.run();
    }

    /**
     * Preference keys are download ids and each value is JSON with a "url" field. The result is
     * the largest matching id, or -1 when none match: if ids 12 and 40 both match, it returns 40.
     * Entries that fail to parse are skipped.
     */
    static long latest(Context context, String url) {
        long latest = -1;
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("legacy_download_meta", Context.MODE_PRIVATE).getAll().entrySet()) {
            try { if (url.equals(new JSONObject(String.valueOf(entry.getValue())).optString("url"))) latest = Math.max(latest, Long.parseLong(entry.getKey())); }
            catch (Exception ignored) {}
        }
        return latest;
    }

    @Override public void run() {
        // Clears any scheduled poll so only one stays pending.
        button.removeCallbacks(this);
        // While hidden or detached, the label is rechecked every 1.5 seconds without querying.
        if (!button.isAttachedToWindow() || activity.isDestroyed() || !button.isShown() || button.getWindowVisibility() != View.VISIBLE) {
            button.postDelayed(this, 1_500); return;
        }
        // A query already in flight blocks a new one. The captured generation identifies this
        // query's result.
        if (querying) return; querying = true; final int generation = ++this.generation;
        WORKER.execute(() -> {
            // The package lookup and the DownloadManager query run off the UI thread.
            State state = readState();
            button.post(() -> {
                // A result is dropped when a detach or the app-record bind has bumped the
                // generation since this query started.
                if (generation != this.generation) return;
                querying = false; if (!button.isAttachedToWindow() || activity.isDestroyed()) return;
                completed = state.installable; target.setEnabled(state.enabled);
                // Identical text is not set again on every poll.
                if (!state.label.contentEquals(button.getText())) button.setText(state.label);
                // The next poll comes after 2.5 seconds, or 0.7 seconds while a download is in
                // progress and the target is disabled.
                button.postDelayed(this, state.enabled ? 2_500 : 700);
            });
        });
    }

    // The button is disabled only while a download is in progress; only a verified finished download is installable.
    private State readState() {
        long download = -1, installable = -1; CharSequence label; boolean enabled = true;
        // An installed app that needs no update shows the open label and has nothing to install.
        if (app != null && activity.getPackageManager().getLaunchIntentForPackage(app.optString("packageName")) != null
                && !LegacyCatalogActivity.needsUpdate(activity, app)) return new State("打开", true, -1);
        try {
            download = latest(activity, url); DownloadManager manager = activity.getSystemService(DownloadManager.class);
            try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(download))) {
            if (cursor == null || !cursor.moveToFirst()) {
                // With no download row, the label falls back to the original text without an app
                // record, or otherwise to update or download.
                label = app == null ? original : LegacyCatalogActivity.needsUpdate(activity, app) ? "更新" : "下载";
            } else {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                long bytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_PAUSED) {
                    // Progress is a percent capped at 100, such as 3,000,000 of 12,000,000 bytes
                    // giving 25%. When the total is unknown it shows KB instead, such as 512,000
                    // bytes giving 500KB.
                    enabled = false; label = status == DownloadManager.STATUS_PENDING ? "等待下载" : status == DownloadManager.STATUS_PAUSED ? "等待网络"
                            : total > 0 ? "下载 " + Math.min(100, bytes * 100 / total) + "%" : "下载 " + bytes / 1024 + "KB";
                } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // A successful download must have a URI and a file descriptor that actually
                    // opens.
                    boolean verified = manager.getUriForDownloadedFile(download) != null;
                    if (verified) try (ParcelFileDescriptor probe = activity.getContentResolver().openFileDescriptor(manager.getUriForDownloadedFile(download), "r")) {
                        verified = probe != null;
                    } catch (Exception ignored) { verified = false; }
                    if (verified && app != null) {
                        JSONObject meta = new JSONObject(activity.getSharedPreferences("legacy_download_meta", Context.MODE_PRIVATE)
                                .getString(String.valueOf(download), "{}")); String packageName = meta.optString("package"); String version = meta.optString("version");
                        // The package and version recorded at download time must match the app
                        // record, and empty recorded fields are accepted.
                        verified = (packageName.isEmpty() || packageName.equals(app.optString("packageName"))) && (version.isEmpty() || version.equals(LegacyCatalogActivity.gameVersion(app)));
                    }
                    if (verified) { installable = download; label = "安装"; }
                    else label = app != null && LegacyCatalogActivity.needsUpdate(activity, app) ? "更新" : "下载";
                } else label = "重试下载";
            }
            }
        } catch (Exception ignored) { enabled = true; label = app == null ? original : LegacyCatalogActivity.needsUpdate(activity, app) ? "更新" : "下载"; }
        // Any exception leads to an enabled fallback label with nothing installable.
        return new State(label, enabled, installable);
    }

    private void install() { InstallDownloadActivity.open(activity, completed); }

    @Override public void onViewAttachedToWindow(View view) { run(); }
    /**
     * Detaching invalidates the query in flight and clears `querying`, so the next attach starts a
     * fresh query.
     */
    @Override public void onViewDetachedFromWindow(View view) { generation++; querying = false; button.removeCallbacks(this); }

    private static final class State {
        final String label; final boolean enabled; final long installable;
        /**
         * The label is copied to a String so later `contentEquals` checks against the button text
         * compare plain text.
         */
        State(CharSequence label, boolean enabled, long installable) { this.label = label.toString(); this.enabled = enabled; this.installable = installable; }
    }
}
