/*
 * Handles DownloadManager completion broadcasts and opens the installer only for download ids this
 * app recorded in its download metadata preferences. The download must also have finished with a
 * successful status.
 */
package com.fenrinia.box;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

public final class DownloadCompleteReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
        // A missing id extra defaults to -1 and is rejected by the next check.
        long completed = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Downloads without a metadata entry were not started by this app and are ignored.
        if (completed <= 0 || !context.getSharedPreferences("legacy_download_meta", Context.MODE_PRIVATE)
                .contains(String.valueOf(completed))) return;
        try {
            DownloadManager manager = context.getSystemService(DownloadManager.class);
            try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(completed))) {
                // Failed downloads also send this broadcast, so only a successful status opens the
                // installer.
                if (cursor != null && cursor.moveToFirst() && cursor.getInt(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    InstallDownloadActivity.open(context, completed);
                }
            }
        } catch (RuntimeException exception) {
            // Runtime failures are logged rather than thrown out of `onReceive`.
            Log.w("BoxDownloads", "Unable to open installer for download=" + completed, exception);
        }
    }
}
