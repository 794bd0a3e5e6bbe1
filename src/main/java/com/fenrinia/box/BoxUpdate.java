/*
 * Checks for a newer app release on a background thread and reports the result on the UI thread.
 * check fetches the server's release data, compares its version string with the build's
 * VERSION_NAME through compareVersions and, when the server is newer, shows a dialog whose
 * download button is bound to the returned URL. Manual checks also show a toast when already
 * current or when any step fails; automatic checks stay silent then. Every UI step first confirms
 * the activity is alive and isActive still holds.
 */
package com.fenrinia.box;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class BoxUpdate {
    static void check(
            Activity activity,
            boolean manual,
            BooleanSupplier isActive
    ) {
        // The network call runs on its own named thread because Android forbids network access on
        // the main thread.
        new Thread(() -> {
            try {
                JSONObject data = LegacyApi.publicCall(
                        activity,
                        "Public/GetBlackCatBoxAppMsg",
                        LegacyApi.args("appKey", "BlackCatBox")
                ).getJSONObject("data");
                String latest = data.getString("versionCode").trim();
                boolean update = BoxUpdate.compareVersions(latest, BuildConfig.VERSION_NAME) > 0;
                // The URL is only read when an update exists; an empty one is thrown as an error,
                // so it gets the same handling as a failed request.
                String url = update ? data.getString("downloadUrl").trim() : "";
                if (update && url.isEmpty()) {
                    throw new IOException("下载地址为空");
                }
                activity.runOnUiThread(() -> {
                    // The activity may have finished, or the caller may have lost interest, by the
                    // time the request returns, so nothing is shown then.
                    if (activity.isFinishing() || activity.isDestroyed() || !isActive.getAsBoolean()) {
                        return;
                    }
                    if (update) {
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle("发现新版本 " + latest)
                                .setMessage("当前版本 " + BuildConfig.VERSION_NAME + "，是否下载更新？")
                                .setNegativeButton("稍后", null)
                                .setPositiveButton("下载更新", null)
                                .create();
                        // Bound in the show listener because AlertDialog.getButton returns null
                        // until the dialog has been shown.
                        dialog.setOnShowListener(shown -> {
                            Button download = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            DownloadButton.bind(
                                    activity,
                                    download,
                                    download,
                                    url,
                                    view -> LegacyDownloadsActivity.enqueue(
                                            activity,
                                            url,
                                            "黑猫盒子更新"
                                    )
                            );
                        });
                        dialog.show();
                    } else if (manual) {
                        Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception ignored) {
                // Any exception lands here, including network, JSON and malformed version errors.
                if (manual) {
                    activity.runOnUiThread(() -> {
                        if (!activity.isFinishing() && !activity.isDestroyed() && isActive.getAsBoolean()) {
                            Toast.makeText(activity, "检查更新失败，请稍后重试", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, "box-update").start();
    }

    /**
     * Compares dot-separated numeric versions part by part: "9.2" against "9.1.8" compares 9 with
     * 9, then 2 with 1, and returns positive.
     */
    static int compareVersions(String first, String second) {
        // Rejects empty strings, stray dots and suffixes such as "-beta" before any part is
        // parsed.
        if (!first.matches("[0-9]+(\\.[0-9]+)*") || !second.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("版本号格式无效");
        }
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int index = 0; index < Math.max(firstParts.length, secondParts.length); index++) {
            // BigInteger handles parts too long for int, and missing parts count as zero, so "9.1"
            // equals "9.1.0" and "01" equals "1".
            BigInteger firstPart = index < firstParts.length ? new BigInteger(firstParts[index]) : BigInteger.ZERO;
            BigInteger secondPart = index < secondParts.length ? new BigInteger(secondParts[index]) : BigInteger.ZERO;
            int result = firstPart.compareTo(secondPart);
            if (result != 0) return result;
        }
        return 0;
    }
}
