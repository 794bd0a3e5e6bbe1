// Stand-in for the Transcoder library (not available here): a job handed on to the ffmpeg command.
// The source is copied through the ContentResolver to a temp file, then
// `ffmpeg -y -i in -vf scale=<longest side at most N, aspect kept, even> -b:v <rate> out` runs;
// progress, completion, cancel and failure reach the listener on the main thread, and cancelling
// the Future kills ffmpeg.
package com.otaliastudios.transcoder;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TranscoderOptions {
    private TranscoderOptions() {}

    public static class Builder {
        private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
        private final String outPath;
        private Context context;
        private Uri source;
        private DefaultVideoStrategy video;
        private TranscoderListener listener;

        Builder(String outPath) { this.outPath = outPath; }

        public Builder addDataSource(Context context, Uri uri) { this.context = context; source = uri; return this; }

        public Builder setVideoTrackStrategy(DefaultVideoStrategy strategy) { video = strategy; return this; }

        public Builder setListener(TranscoderListener listener) { this.listener = listener; return this; }

        public Future<Void> transcode() {
            Job job = new Job(new AtomicReference<>());
            Thread worker = new Thread(job, "transcoder-ffmpeg");
            worker.setDaemon(true); worker.start();
            return job;
        }

        private final class Job extends FutureTask<Void> {
            private final Handler main = new Handler(Looper.getMainLooper());
            private Process process;

            // The work needs the job itself, which is handed to it through the reference.
            Job(AtomicReference<Job> self) {
                super(() -> { self.get().work(); return null; });
                self.set(this);
            }

            @Override public boolean cancel(boolean interrupt) {
                boolean cancelled = super.cancel(interrupt);
                synchronized (this) { if (process != null) process.destroyForcibly(); }
                return cancelled;
            }

            // Runs once, however the job ends.
            @Override protected void done() {
                if (listener == null) return;
                if (isCancelled()) { main.post(listener::onTranscodeCanceled); return; }
                // Completion always passes 0 here, whereas the library can also report, with a
                // separate code, that no transcoding was needed.
                try { get(); main.post(() -> listener.onTranscodeCompleted(0)); }
                catch (ExecutionException e) { main.post(() -> listener.onTranscodeFailed(e.getCause())); }
                catch (InterruptedException e) { main.post(() -> listener.onTranscodeFailed(e)); }
            }

            private void progress(double p) { main.post(() -> { if (!isDone() && listener != null) listener.onTranscodeProgress(p); }); }

            private void work() throws Exception {
                if (context == null || source == null) throw new IllegalStateException("No data source");
                File in = File.createTempFile("transcode-", ".in", context.getCacheDir());
                try {
                    try (InputStream from = context.getContentResolver().openInputStream(source);
                         OutputStream to = new FileOutputStream(in)) {
                        if (from == null) throw new IOException("Cannot open " + source);
                        from.transferTo(to);
                    }
                    // Unlike the Transcoder library, which encodes with Android's MediaCodec, this
                    // stub runs an external ffmpeg, so ffmpeg must be on the host path. The source
                    // has already been copied whole into the cache directory.
                    List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-hide_banner", "-nostdin", "-y", "-i", in.getAbsolutePath()));
                    if (video != null) {
                        int n = video.getMaxSize();
                        cmd.addAll(List.of("-vf", "scale='if(gt(iw,ih),trunc(min(" + n + ",iw)/2)*2,-2)'"
                                + ":'if(gt(iw,ih),-2,trunc(min(" + n + ",ih)/2)*2)'"));
                        if (video.getBitRate() > 0) cmd.addAll(List.of("-b:v", String.valueOf(video.getBitRate())));
                    }
                    cmd.addAll(List.of("-f", "mp4", "-progress", "pipe:1", "-nostats", outPath));
                    Process p;
                    synchronized (this) {
                        if (isCancelled()) return;
                        p = process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                    }
                    double duration = 0;
                    ArrayDeque<String> tail = new ArrayDeque<>();
                    try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                        for (String line; (line = out.readLine()) != null; ) {
                            if (tail.size() == 20) tail.removeFirst();
                            tail.addLast(line);
                            Matcher m = DURATION.matcher(line);
                            if (duration == 0 && m.find()) duration = Integer.parseInt(m.group(1)) * 3600
                                    + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
                            else if (line.startsWith("out_time_us=") && duration > 0) {
                                try { progress(Math.min(1, Math.max(0, Long.parseLong(line.substring(12)) / 1e6 / duration))); }
                                catch (NumberFormatException ignored) { }
                            }
                        }
                    }
                    int code = p.waitFor();
                    if (code != 0) throw new IOException("ffmpeg exited with " + code + ": " + String.join("\n", tail));
                } finally {
                    in.delete();
                }
            }
        }
    }
}
