/*
 * Downloads one guide video into the app's files directory and hands the local copy to a callback
 * on the main thread. prepare queues its work on a single shared worker thread, so checks of the
 * file and lastAttempt never overlap. It downloads only when the file is absent and the previous
 * attempt is more than a minute old. download streams into a .part file and moves it into place
 * only after every check passes.
 */
package com.fenrinia.box;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class GamePreviewVideo {
    private static final String VIDEO_URL =
            "https://media.box.example/GameVideo/game-guide.mp4";
    private static final String FILE = "game-guide.mp4";
    /**
     * 64 << 20 is 67,108,864 bytes. This cap applies to both the declared length and the streamed
     * length.
     */
    private static final long LIMIT = 64L << 20;
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Starts at 0, so the first call always passes the one-minute throttle. It is read and written
     * only on the worker thread.
     */
    private static long lastAttempt;
    static void prepare(Context context, Consumer<File> callback) {
        File file = new File(context.getApplicationContext().getFilesDir(), FILE);
        WORKER.execute(() -> {
            if (!file.isFile() && System.currentTimeMillis() - lastAttempt > 60_000) {
                lastAttempt = System.currentTimeMillis(); download(file);
            }
            // The callback receives null when no file exists, including when a recent failed
            // attempt blocked a retry.
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() ->
                        callback.accept(file.isFile() ? file : null));
            }
        });
    }
    private static void download(File output) {
        HttpURLConnection connection = null; File part = new File(output.getParentFile(), FILE + ".part");
        try {
            connection = (HttpURLConnection) new URL(VIDEO_URL).openConnection();
            connection.setConnectTimeout(7_000); connection.setReadTimeout(10_000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            // This is -1 when the server sends no length, which skips both this cap and the final
            // length comparison.
            long expected = connection.getContentLengthLong();
            if (expected > LIMIT) return;
            long total = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] boxHeader = new byte[12];
                // A body shorter than 12 bytes makes readFully throw EOFException, which the catch
                // below absorbs.
                new DataInputStream(input).readFully(boxHeader);
                // An MP4 file starts with an "ftyp" box; its type sits at bytes 4..7.
                if (boxHeader[4] != 'f' || boxHeader[5] != 't' || boxHeader[6] != 'y'
                        || boxHeader[7] != 'p') return;
                out.write(boxHeader); total += boxHeader.length;
                byte[] buffer = new byte[32 * 1024]; int size;
                while ((size = input.read(buffer)) != -1) {
                    total += size;
                    if (total > LIMIT) return;
                    out.write(buffer, 0, size);
                }
            }
            // Returning here or anywhere above leaves the .part file for the finally block to
            // delete. After a successful move, that delete finds nothing.
            if (expected >= 0 && expected != total) return;
            Files.move(part.toPath(), output.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
        } finally {
            if (connection != null) connection.disconnect(); part.delete();
        }
    }
}
