/*
 * Loads remote images into views. A memory cache is tried first; otherwise a three-thread pool
 * reads a disk snapshot, refreshes it when it is missing or stale, decodes it and posts the bitmap
 * to the main thread. WANTED records the last address asked for each view, so only the latest
 * request sets its bitmap.
 */
package com.fenrinia.box;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Remote images: memory LruCache over DiskImageCache; the latest load on a view wins. */
final class LegacyImages {
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    private static final Map<ImageView, String> WANTED = new WeakHashMap<>();
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static void load(ImageView view, String url) {
        synchronized (WANTED) { WANTED.put(view, url); }
        // The address is recorded before this check, so a later non-https request still cancels an
        // earlier pending load for the view.
        if (url == null || !url.regionMatches(true, 0, "https://", 0, 8)) return;
        Bitmap cached = MEMORY.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        File dir = new File(view.getContext().getCacheDir(), "legacy_images");
        POOL.execute(() -> {
            Bitmap bitmap = null;
            try {
                DiskImageCache.Snapshot snapshot = DiskImageCache.read(dir, url);
                if (snapshot == null || System.currentTimeMillis() - snapshot.checked > DiskImageCache.RECHECK_MS) {
                    // A failed refresh keeps the stale snapshot if one exists; with none, nothing
                    // is shown.
                    try { snapshot = DiskImageCache.refresh(dir, url, DiskImageCache.HTTP); } catch (Exception e) { if (snapshot == null) return; }
                }
                bitmap = BitmapFactory.decodeByteArray(snapshot.bytes, 0, snapshot.bytes.length);
            } catch (Exception ignored) {}
            if (bitmap == null) return;
            // Cached even when the view has moved on, so a later request for the same address is
            // served from memory.
            MEMORY.put(url, bitmap);
            Bitmap result = bitmap;
            MAIN.post(() -> { synchronized (WANTED) { if (url.equals(WANTED.get(view))) view.setImageBitmap(result); } });
        });
    }

    static void clearMemory() { MEMORY.evictAll(); }
}
