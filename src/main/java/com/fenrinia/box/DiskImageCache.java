/*
 * Keeps a disk cache of images, one pair of files per URL: `<hash>.img` holds the image bytes and
 * `<hash>.json` holds the bytes' own SHA-256, the ETag, the Last-Modified value and the time of
 * the last check. `read` loads the bytes and uses the stored validators only when the metadata's
 * hash matches the bytes. `refresh` first reads the current snapshot and sends a conditional GET
 * through a `Transport`. It then takes the per-URL stripe lock to apply a 304 or a decodable 200,
 * rewrite the metadata and trim the directory. Eviction removes files with the oldest modification
 * time first.
 */
package com.fenrinia.box;

import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONObject;

final class DiskImageCache {
    /**
     * MAX_BYTES is 96 × 1024 × 1024 = 100,663,296 bytes, the total size of `.img` files that
     * `trim` allows; RECHECK_MS is sixty seconds.
     */
    static final long MAX_BYTES = 96L * 1024L * 1024L, RECHECK_MS = 60_000;
    /**
     * An 8 MiB cap (8,388,608 bytes) that applies both to a single download and to a cached file
     * read back from disk.
     */
    private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;
    // Striped locks, picked by cache directory and image URL.
    private static final Object[] LOCKS = new Object[32];
    /**
     * The default transport, which only accepts HTTPS; it sends the stored validators as
     * conditional headers and returns a body only for a 200.
     */
    static final Transport HTTP = (address, etag, modified) -> {
        URL url = new URL(address);
        if (!"https".equalsIgnoreCase(url.getProtocol())) throw new IOException("HTTPS images required");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Disabling the platform response cache means a 304 or a 200 reflects the server, not
            // an intermediate copy.
            connection.setUseCaches(false); connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept", "image/*");
            // Empty validators mean nothing is cached yet, so a plain GET goes out.
            if (!etag.isEmpty()) connection.setRequestProperty("If-None-Match", etag);
            if (!modified.isEmpty()) connection.setRequestProperty("If-Modified-Since", modified);
            int code = connection.getResponseCode(); byte[] body = null;
            if (code == HttpURLConnection.HTTP_OK) {
                int length = connection.getContentLength();
                // An unknown length is reported as -1 and passes this check, so the cap is also
                // enforced while streaming.
                if (length > MAX_RESPONSE_BYTES) throw new IOException("Image too large");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The check runs before the write, so the buffer never grows past the cap:
                        // with 8,388,000 bytes held, another 8,192-byte read exceeds 8,388,608 and
                        // throws.
                        if (output.size() + read > MAX_RESPONSE_BYTES) throw new IOException("Image too large");
                        output.write(buffer, 0, read);
                    }
                }
                body = output.toByteArray();
            }
            // Any code other than 200 yields a null body. Missing headers come back as null and
            // are turned into "" by `Reply`.
            return new Reply(code, body, connection.getHeaderField("ETag"), connection.getHeaderField("Last-Modified"));
        } finally {
            // The connection is disconnected even when the size check throws.
            connection.disconnect();
        }
    };

    /**
     * Takes the URL and the two validators ("" when there are none), so `refresh` can run against
     * HTTP or any other source.
     */
    interface Transport { Reply get(String url, String etag, String modified) throws Exception; }
    static final class Reply {
        final int code; final byte[] bytes; final String etag, modified;
        Reply(int code, byte[] bytes, String etag, String modified) {
            // Null headers are stored as empty strings, so callers can test them with `isEmpty`
            // without null checks.
            this.code = code; this.bytes = bytes; this.etag = etag == null ? "" : etag; this.modified = modified == null ? "" : modified;
        }
    }
    /**
     * Mutable cache entry. `checked` is epoch milliseconds, and it stays 0 when the metadata is
     * missing or does not match the bytes.
     */
    static final class Snapshot {
        byte[] bytes; String etag = "", modified = "", hash = ""; long checked;
    }

    static {
        for (int index = 0; index < LOCKS.length; index++) LOCKS[index] = new Object();
    }

    static Object lock(File dir, String url) {
        // The mask clears the sign bit, so even a negative hashCode gives a non-negative remainder
        // 0–31. The same directory and URL always map to the same stripe, and unrelated pairs may
        // share one.
        return LOCKS[((dir.getAbsolutePath() + url).hashCode() & 0x7fffffff) % LOCKS.length];
    }
    static String key(String url) throws Exception {
        // The file name base is the SHA-256 of the URL's UTF-8 bytes, passed through
        // `LegacyAccountActivity.hex`.
        return LegacyAccountActivity.hex(MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8")));
    }
    /**
     * `readLocked` is the same read for callers that already hold the stripe lock.
     */
    static Snapshot read(File dir, String url) { synchronized (lock(dir, url)) { return readLocked(dir, url); } }
    static Snapshot readLocked(File dir, String url) {
        try {
            String hash = key(url); File imageFile = new File(dir, hash + ".img");
            // A missing file, or one larger than the download cap, counts as no cache entry.
            if (!imageFile.exists() || imageFile.length() > MAX_RESPONSE_BYTES) return null;
            // The content hash is recomputed from the bytes so it can be checked against the
            // metadata.
            Snapshot snapshot = new Snapshot(); snapshot.bytes = new AtomicFile(imageFile).readFully(); snapshot.hash = keyBytes(snapshot.bytes);
            try {
                JSONObject metadata = new JSONObject(new String(new AtomicFile(new File(dir, hash + ".json")).readFully(), "UTF-8"));
                // On a mismatch the validators stay empty, so the next `refresh` makes an
                // unconditional GET instead of trusting headers that belong to other bytes.
                if (snapshot.hash.equals(metadata.optString("hash"))) {
                    snapshot.etag = metadata.optString("etag"); snapshot.modified = metadata.optString("modified");
                    snapshot.checked = metadata.optLong("checked");
                }
            } catch (Exception ignored) {}
            // Missing or unparsable metadata still returns the bytes, just without validators.
            return snapshot;
        } catch (Exception ignored) { return null; }
    }
    static Snapshot refresh(File dir, String url, Transport transport) throws Exception {
        // The network call happens outside the stripe lock, so `current` is the state as it was
        // before the request.
        Snapshot current = read(dir, url);
        Reply reply = transport.get(url, current == null ? "" : current.etag, current == null ? "" : current.modified);
        synchronized (lock(dir, url)) {
        // On a 304 the cached bytes are kept and each validator changes only if the server sent a
        // new one. A 304 without a snapshot, any other code, or a 200 whose bytes do not decode
        // all reach the final throw.
        if (reply.code == HttpURLConnection.HTTP_NOT_MODIFIED && current != null) {
            if (!reply.etag.isEmpty()) current.etag = reply.etag; if (!reply.modified.isEmpty()) current.modified = reply.modified;
        } else if (reply.code == HttpURLConnection.HTTP_OK && valid(reply.bytes)) {
            Snapshot fresh = new Snapshot(); fresh.bytes = reply.bytes; fresh.hash = keyBytes(reply.bytes); fresh.etag = reply.etag; fresh.modified = reply.modified;
            // The directory is created on the first successful download.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Image cache unavailable");
            // A 200 whose bytes hash the same as the cached file skips rewriting `.img` but still
            // refreshes the metadata.
            if (current == null || !current.hash.equals(fresh.hash)) write(new File(dir, key(url) + ".img"), reply.bytes);
            current = fresh;
        } else throw new IOException("Image response unavailable: " + reply.code);
        current.checked = System.currentTimeMillis();
        // Storing the hash lets `readLocked` detect an `.img` that no longer matches this
        // metadata.
        JSONObject metadata = new JSONObject().put("hash", current.hash).put("etag", current.etag).put("modified", current.modified).put("checked", current.checked);
        write(new File(dir, key(url) + ".json"), metadata.toString().getBytes("UTF-8"));
        // The file's modification time becomes the check time, so `trim` evicts the least recently
        // refreshed images first.
        new File(dir, key(url) + ".img").setLastModified(current.checked); trim(dir); return current;
        }
    }
    /**
     * Decodes only the bounds, so no pixels are allocated. Bytes that do not decode leave the
     * width and height non-positive and are rejected.
     */
    static boolean valid(byte[] bytes) {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_RESPONSE_BYTES) return false;
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }
    static String keyBytes(byte[] bytes) throws Exception { return LegacyAccountActivity.hex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
    /**
     * AtomicFile writes to a separate file and swaps it in on `finishWrite`. On an IOException
     * `failWrite` discards the partial data, so readers keep seeing the previous file.
     */
    static void write(File file, byte[] bytes) throws IOException {
        AtomicFile atomic = new AtomicFile(file); FileOutputStream output = null;
        try { output = atomic.startWrite(); output.write(bytes); atomic.finishWrite(output); }
        catch (IOException exception) { if (output != null) atomic.failWrite(output); throw exception; }
    }
    // Evicts the least recently checked images until the cache is at three quarters of its limit.
    static synchronized void trim(File dir) {
        // `listFiles` returns null when the directory is missing or unreadable, and then there is
        // nothing to trim.
        File[] images = dir.listFiles((file, name) -> name.endsWith(".img")); if (images == null) return;
        // Nothing is evicted while the total stays within 100,663,296 bytes.
        long total = 0; for (File image : images) total += image.length(); if (total <= MAX_BYTES) return;
        Arrays.sort(images, Comparator.comparingLong(File::lastModified));
        // Deletion stops once the total is at most 75,497,472 bytes, for example a 100 MiB total
        // drops its oldest files down to 72 MiB. Each deleted image takes its `.json` with it. A
        // failed delete leaves the total unchanged and the loop moves on.
        for (File image : images) { if (total <= MAX_BYTES * 3L / 4L) break; long size = image.length(); if (image.delete()) { total -= size; new File(dir, image.getName().replace(".img", ".json")).delete(); } }
    }
}
