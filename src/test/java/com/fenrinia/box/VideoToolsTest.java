/*
 * Drives the two video tools through Robolectric. Each test reaches VideoToolsActivity via
 * ExtraToolsActivity, answers the file pickers with chosen Uris, starts processing and waits for
 * the status text. It then saves the result through an output stream registered for a content Uri.
 * The compression test makes a real 1280x720 clip with the ffmpeg command and measures the output
 * with ffprobe, so both programs must be on the path. The GIF test feeds frames to Robolectric's
 * MediaMetadataRetriever shadow instead.
 */
package com.fenrinia.box;

import static com.fenrinia.box.TestViews.click;
import static com.fenrinia.box.TestViews.root;
import static com.fenrinia.box.TestViews.waitFor;
import static com.fenrinia.box.TestViews.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoToolsTest {
    final android.app.Application app = RuntimeEnvironment.getApplication();

    /** Opens tool 20 or 21 from the home screen's route and follows its 选择视频 button. */
    VideoToolsActivity open(int tool) {
        Activity extra = Robolectric.buildActivity(ExtraToolsActivity.class, TestViews.tool(tool)).setup().get();
        click(root(extra), "选择视频");
        // The intent that ExtraToolsActivity recorded as started is reused, so the video screen
        // gets the same extras the app would pass it.
        return Robolectric.buildActivity(VideoToolsActivity.class, shadowOf(extra).getNextStartedActivity()).setup().get();
    }

    /**
     * Completes the latest startActivityForResult with RESULT_OK and the Uri as data, as a picker
     * would. It then idles so the activity's result handling runs before the test goes on.
     */
    void answer(Activity a, Uri uri) { ShadowActivity s = shadowOf(a); ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult(); s.receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(uri)); TestViews.idle(); }

    /** Runs the job on the picked video and saves its result into a new file. */
    File convertAndSave(VideoToolsActivity a, Uri video, String done, String name) throws Exception {
        click(root(a), "选择视频"); answer(a, video);
        TestViews.click(root(a), "开始处理");
        waitForText(root(a), done);
        // Registering the file's stream for this content Uri makes the activity's write through
        // the ContentResolver land in the file, where the test can read it.
        File target = new File(app.getFilesDir(), name); Uri uri = Uri.parse("content://documents/" + name);
        shadowOf(app.getContentResolver()).registerOutputStream(uri, new FileOutputStream(target));
        click(root(a), "保存结果到文件"); answer(a, uri);
        // Saving may finish after the click returns, so the test polls for the toast instead of
        // checking it once.
        waitFor(() -> "保存完成".equals(ShadowToast.getTextOfLatestToast()));
        return target;
    }

    @Test public void compressScalesVideoTo720() throws Exception {
        VideoToolsActivity a = open(20);
        TestViews.click(root(a), "开始处理");
        // Starting before any video is picked must give this toast.
        assertEquals("请先选择视频", ShadowToast.getTextOfLatestToast());
        File src = new File(app.getFilesDir(), "clip.mp4");
        // Exit code 0 means ffmpeg wrote one second of its 1280x720 test pattern at 10 frames per
        // second.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=1280x720:rate=10:duration=1", "-pix_fmt", "yuv420p", src.getPath()).inheritIO().start().waitFor());
        File out = convertAndSave(a, Uri.fromFile(src), "处理完成", "small.mp4");
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height", "-of", "csv=p=0", out.getPath()).start();
        // The longest side becomes 720, and the kept 16:9 ratio gives a height of 720 × 720 / 1280
        // = 405, raised to the even 406.
        assertEquals("720,406", new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
    }

    @Test public void gifIsMadeFromVideoFrames() throws Exception {
        VideoToolsActivity a = open(21);
        // No frames are registered with the shadow retriever for this Uri, so the tool has nothing
        // to read and must report 无法读取视频帧.
        click(root(a), "选择视频"); answer(a, Uri.parse("content://videos/unknown.mp4"));
        TestViews.click(root(a), "开始处理");
        waitForText(root(a), "无法读取视频帧");
        Uri video = Uri.parse("content://videos/clip.mp4"); DataSource ds = DataSource.toDataSource(app, video);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(ds, 0, frame(640, 360, Color.RED));
        // With the 1000 ms duration, the scaled frames sit every 200000 µs, at 0, 0.2, 0.4, 0.6
        // and 0.8 s. They alternate red and blue, starting with red.
        for (int i = 0; i < 5; i++) ShadowMediaMetadataRetriever.addScaledFrame(ds, i * 200000L, 256, 144, frame(256, 144, i % 2 == 0 ? Color.RED : Color.BLUE));
        byte[] gif = Files.readAllBytes(convertAndSave(a, video, "GIF已生成", "clip.gif").toPath());
        assertEquals("GIF89a", new String(gif, 0, 6, StandardCharsets.US_ASCII));
        Bitmap first = BitmapFactory.decodeByteArray(gif, 0, gif.length);
        // The first GIF frame decoded is the first scaled frame: 256x144 and red.
        assertEquals(256, first.getWidth()); assertEquals(144, first.getHeight());
        assertEquals(Color.RED, first.getPixel(100, 70));
    }

    Bitmap frame(int w, int h, int color) { Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); b.eraseColor(color); return b; }
}
