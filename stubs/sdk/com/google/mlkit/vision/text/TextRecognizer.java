// Stand-in for ML Kit's text recognizer (not available here): on a background thread the bitmap
// is written as PNG and read by `tesseract <png> stdout -l chi_sim+eng`; its trimmed output is
// the text, a non-zero exit or any exception is a failure.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TextRecognizer {
    private volatile boolean closed;

    TextRecognizer() {}

    public Task<Text> process(InputImage image) {
        Task<Text> task = new Task<>();
        if (closed) { task.setException(new IllegalStateException("Recognizer is closed")); return task; }
        Thread worker = new Thread(() -> {
            try { task.setResult(new Text(tesseract(image.bitmap()))); }
            catch (Exception e) { task.setException(e); }
        }, "ocr-tesseract");
        worker.setDaemon(true); worker.start();
        return task;
    }

    private static String tesseract(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr-", ".png"), log = File.createTempFile("ocr-", ".log");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG encoding failed");
            }
            // Unlike ML Kit, which recognizes text on the device with its own model, this stub
            // starts an external tesseract process, so tesseract with its chi_sim and eng data
            // must be installed on the test host.
            Process p = new ProcessBuilder("tesseract", png.getAbsolutePath(), "stdout", "-l", "chi_sim+eng")
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectError(log).start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) { in.transferTo(text); }
            int code = p.waitFor();
            if (code != 0) throw new IOException("tesseract exited with " + code + ": "
                    + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim());
            return text.toString(StandardCharsets.UTF_8).trim();
        } finally {
            png.delete();
            log.delete();
        }
    }

    public void close() { closed = true; }
}
