/*
 * Robolectric tests for ToolActivity that open each tool through TestViews.tool, so the launching
 * intent is the one Data.tool builds. Every screen opened through controller is remembered in
 * opened and destroyed by close after the test. Picking a file is simulated by answering the
 * started picker request with a file Uri. Saving works by registering an output stream for a
 * content Uri on the shadow ContentResolver. The test then waits until the job is no longer busy
 * and has asked where to save, answers that request, and waits for the saved toast. Fixtures are
 * built on the fly as solid or drawn PNGs and blank PdfBox documents in the app's files directory.
 */
package com.fenrinia.box;

import static com.fenrinia.box.TestViews.click;
import static com.fenrinia.box.TestViews.find;
import static com.fenrinia.box.TestViews.idle;
import static com.fenrinia.box.TestViews.waitFor;
import static com.fenrinia.box.TestViews.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import localserver.LocalServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolActivityTest {
    /**
     * The application context gives the files and cache directories, shared preferences, clipboard
     * and camera service that the screens under test also use.
     */
    final Context app = RuntimeEnvironment.getApplication();

    final List<ActivityController<ToolActivity>> opened = new ArrayList<>();

    /**
     * setup runs the screen through create, start and resume, and the controller is recorded so
     * close can tear it down.
     */
    ActivityController<ToolActivity> controller(int tool) { ActivityController<ToolActivity> c = Robolectric.buildActivity(ToolActivity.class, TestViews.tool(tool)).setup(); opened.add(c); return c; }
    /** Destroying the screens stops their worker threads, so the test JVM can exit. */
    @After public void close() { for (ActivityController<ToolActivity> c : opened) c.pause().stop().destroy(); }
    ToolActivity open(int tool) { return controller(tool).get(); }
    View root(Activity a) { return TestViews.root(a); }

    /** Answers the picker or save screen the activity opened last. */
    void answer(Activity a, Intent result) { ShadowActivity s = shadowOf(a); waitFor(() -> s.peekNextStartedActivityForResult() != null); ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult(); s.receiveResult(r.intent, Activity.RESULT_OK, result); idle(); }
    /**
     * The button click starts the picker request first; answer then waits for that request and
     * returns the file Uri as its result.
     */
    void pick(ToolActivity a, String button, File f) { click(root(a), button); answer(a, new Intent().setData(Uri.fromFile(f))); }
    /** Waits for the save screen of the finished job, picks a new file for it, and waits for the copy. */
    File saved(ToolActivity a, String name) throws Exception { File target = new File(app.getFilesDir(), name); Uri uri = Uri.parse("content://documents/" + name); shadowOf(app.getContentResolver()).registerOutputStream(uri, new FileOutputStream(target)); waitFor(() -> !a.busy && shadowOf(a).peekNextStartedActivityForResult() != null); answer(a, new Intent().setData(uri)); waitFor(() -> "已保存到所选位置".equals(ShadowToast.getTextOfLatestToast())); return target; }

    /**
     * The PNG is written at quality 100 into the files directory, where the screen can read it
     * through a file Uri.
     */
    File png(String name, Bitmap b) throws Exception { File f = new File(app.getFilesDir(), name); try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); } return f; }
    Bitmap decode(File f) throws Exception { byte[] b = Files.readAllBytes(f.toPath()); return BitmapFactory.decodeByteArray(b, 0, b.length); }
    Bitmap solid(int w, int h, int color) { Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); b.eraseColor(color); return b; }
    /**
     * PdfBox-Android needs its resource loader initialised before a document is built; the pages
     * are blank default-size PDPages.
     */
    File pdf(String name, int pages) throws Exception { PDFBoxResourceLoader.init(app); File f = new File(app.getFilesDir(), name); try (PDDocument d = new PDDocument()) { for (int i = 0; i < pages; i++) d.addPage(new PDPage()); d.save(f); } return f; }
    int pages(File f) throws Exception { try (PDDocument d = PDDocument.load(f)) { return d.getNumberOfPages(); } }
    <T extends View> T nth(View root, Class<T> type, int n) { for (View v : TestViews.all(root)) if (type.isInstance(v) && n-- == 0) return type.cast(v); throw new AssertionError("no " + type); }

    @Test public void ocrReadsPickedImageCopiesAndExportsText() throws Exception {
        ToolActivity a = open(0);
        // Black text at size 90 is drawn on a 900 × 200 white bitmap, with its baseline at y 130.
        Bitmap b = solid(900, 200, Color.WHITE); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setTextSize(90); p.setColor(Color.BLACK); new Canvas(b).drawText("Hello 2026", 40, 130, p);
        pick(a, "选择图片识别", png("ocr.png", b));
        waitForText(root(a), "识别完成");
        // The message argument shows the recognised text when the check fails.
        assertTrue(a.result.getText().toString(), a.result.getText().toString().contains("Hello 2026"));
        click(root(a), "复制文本");
        assertEquals(a.result.getText().toString(), ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        click(root(a), "导出 TXT");
        // The exported file must match the result exactly when read as UTF-8.
        assertEquals(a.result.getText().toString(), new String(Files.readAllBytes(saved(a, "ocr.txt").toPath()), "UTF-8"));
    }

    @Test public void ocrOfBlankImageSaysNoText() throws Exception {
        ToolActivity a = open(0);
        pick(a, "选择图片识别", png("blank.png", solid(300, 200, Color.WHITE)));
        waitForText(root(a), "没有检测到文字");
    }

    /** The screen is rotated while the job waits behind the worker; the job saves on the same, live screen. */
    @Test public void compressSavesJpeg() throws Exception {
        ActivityController<ToolActivity> c = controller(1); ToolActivity a = c.get();
        click(root(a), "压缩并导出 JPG");
        // Pressing before any image is chosen only shows a toast and starts no job.
        assertEquals("请先选择图片", ShadowToast.getTextOfLatestToast());
        pick(a, "选择图片", png("photo.png", solid(400, 300, 0xff3366aa)));
        assertTrue(TestViews.texts(root(a)).contains("已选择 400 × 300 px"));
        // A task waiting on the latch occupies the worker, so the compress job queued next waits
        // until after the rotation.
        CountDownLatch gate = new CountDownLatch(1); a.worker.execute(() -> { try { gate.await(); } catch (InterruptedException ignored) {} });
        click(root(a), "压缩并导出 JPG");
        // The landscape change is applied before the gate opens, so the job finishes only after
        // the configuration change.
        RuntimeEnvironment.setQualifiers("+land"); c.configurationChange(); gate.countDown();
        // After rotation the column is as wide as the smaller of the screen width and 520 dp.
        assertEquals(Math.min(a.getResources().getDisplayMetrics().widthPixels, Ui.d(a, 520)), c.get().column.getLayoutParams().width);
        File f = saved(c.get(), "small.jpg");
        byte[] bytes = Files.readAllBytes(f.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, which shows the output is JPEG and not the
        // PNG that was picked.
        assertEquals((byte) 0xff, bytes[0]); assertEquals((byte) 0xd8, bytes[1]);
        assertEquals(400, decode(f).getWidth());
    }

    @Test public void watermarkDrawsTextIntoSavedJpeg() throws Exception {
        ToolActivity a = open(11);
        // Text of only a space counts as empty and is refused once an image is picked.
        nth(root(a), EditText.class, 0).setText(" ");
        pick(a, "选择图片", png("dark.png", solid(1100, 600, 0xff202040)));
        click(root(a), "生成并导出水印图片");
        assertEquals("请输入水印文字", ShadowToast.getTextOfLatestToast());
        nth(root(a), EditText.class, 0).setText("BLACKCAT");
        click(root(a), "生成并导出水印图片");
        Bitmap out = decode(saved(a, "mark.jpg"));
        // The dark fixture has a red of 0x20. Bright pixels inside the box from x 700–1044 and y
        // 500–564, near the lower-right corner, can only come from the drawn text.
        int bright = 0; for (int x = 700; x < 1045; x++) for (int y = 500; y < 565; y++) if (Color.red(out.getPixel(x, y)) > 150) bright++;
        assertTrue("watermark pixels: " + bright, bright > 200);
        // A point away from the text keeps the original dark colour.
        assertTrue(Color.red(out.getPixel(100, 100)) < 60);
    }

    @Test public void pdfMergesTwoPickedFiles() throws Exception {
        ToolActivity a = open(2);
        File one = pdf("one.pdf", 1), two = pdf("two.pdf", 2);
        click(root(a), "合并 PDF 文件");
        answer(a, new Intent().setData(Uri.fromFile(one)));
        // A single picked file is refused with a toast.
        assertEquals("请选择至少两份 PDF", ShadowToast.getTextOfLatestToast());
        click(root(a), "合并 PDF 文件");
        // Two Uris in ClipData stand for a multi-select result; the merged file has 1 + 2 = 3
        // pages.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(one)); clip.addItem(new ClipData.Item(Uri.fromFile(two)));
        Intent both = new Intent(); both.setClipData(clip); answer(a, both);
        assertEquals(3, pages(saved(a, "merged.pdf")));
    }

    /**
     * The range is typed into the first EditText of the dialog that opens after the PDF is picked.
     */
    void extract(ToolActivity a, File src, String range) {
        click(root(a), "提取 PDF 页面");
        answer(a, new Intent().setData(Uri.fromFile(src)));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        nth(d.getWindow().getDecorView(), EditText.class, 0).setText(range);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle();
    }

    @Test public void pdfExtractsPageRangeAndRefusesBadRange() throws Exception {
        ToolActivity a = open(2);
        File src = pdf("three.pdf", 3);
        extract(a, src, "2-3");
        assertEquals(2, pages(saved(a, "pages.pdf")));
        extract(a, src, "3-5");
        // An invalid range starts no save, so the test waits for the job to end and reads the
        // error from the latest dialog.
        waitFor(() -> !a.busy); idle();
        assertTrue(TestViews.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("页码范围无效，文档共 3 页"));
    }

    @Test public void qrIsMadeFromTextAndReadBackFromSavedPng() throws Exception {
        ToolActivity a = open(3);
        click(root(a), "生成二维码");
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        // Non-ASCII text checks that the content survives encoding, saving as PNG and decoding
        // back.
        nth(root(a), EditText.class, 0).setText("https://黑猫盒子.example/扫一扫");
        click(root(a), "生成二维码");
        click(root(a), "保存二维码");
        File f = saved(a, "code.png");
        pick(a, "从图片识别二维码", f);
        waitFor(() -> "识别成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("https://黑猫盒子.example/扫一扫", a.result.getText().toString());
    }

    @Test public void calculatorEvaluatesAndRefusesDivisionByZero() {
        ToolActivity a = open(4);
        // 12 + 3 × 4 gives 24 only if × binds tighter than +.
        for (String k : new String[]{"1", "2", "+", "3", "×", "4", "="}) click(root(a), k);
        assertEquals("24", a.calcDisplay.getText().toString());
        for (String k : new String[]{"÷", "0", "="}) click(root(a), k);
        assertEquals("算式无效或除数为零", ShadowToast.getTextOfLatestToast());
        // A refused expression stays on the display unchanged.
        assertEquals("24÷0", a.calcDisplay.getText().toString());
    }

    @Test public void unitsConvertTemperatureAndRefuseText() {
        ToolActivity a = open(5);
        // In the fourth category, 100 becomes 212, as 100 × 9/5 + 32 = 212.
        nth(root(a), Spinner.class, 0).setSelection(3); idle();
        nth(root(a), EditText.class, 0).setText("100");
        click(root(a), "开始换算");
        assertTrue(TestViews.texts(root(a)).contains("212.00000 华氏度"));
        nth(root(a), EditText.class, 0).setText("abc");
        click(root(a), "开始换算");
        assertEquals("请输入有效的数字", ShadowToast.getTextOfLatestToast());
    }

    @Test public void noteIsKeptForNextVisit() {
        ToolActivity a = open(6);
        nth(root(a), EditText.class, 0).setText("购物");
        nth(root(a), EditText.class, 1).setText("牛奶 面包");
        click(root(a), "保存笔记");
        // A second screen shows the saved title and body, so the note is stored outside the
        // screen.
        ToolActivity b = open(6);
        assertEquals("购物", nth(root(b), EditText.class, 0).getText().toString());
        assertEquals("牛奶 面包", nth(root(b), EditText.class, 1).getText().toString());
    }

    @Test public void todoIsAddedCheckedAndKept() {
        ToolActivity a = open(7);
        click(root(a), "添加任务");
        // Adding with an empty field creates no task row.
        assertEquals(0, TestViews.all(root(a)).stream().filter(v -> v instanceof CheckBox).count());
        nth(root(a), EditText.class, 0).setText("交房租");
        click(root(a), "添加任务");
        nth(root(a), CheckBox.class, 0).setChecked(true);
        // No save button is pressed, yet a new screen shows the task checked, so checking a box is
        // stored at once.
        CheckBox kept = nth(root(open(7)), CheckBox.class, 0);
        assertEquals("交房租", kept.getText().toString()); assertTrue(kept.isChecked());
    }

    @Test public void cleanerEmptiesCache() throws Exception {
        new File(app.getCacheDir(), "sub").mkdirs();
        // 300 × 1024 bytes in a subfolder shows as 300.0 KB, so KB here means 1024 bytes and the
        // size counts nested folders.
        Files.write(new File(app.getCacheDir(), "sub/big.bin").toPath(), new byte[300 * 1024]);
        ToolActivity a = open(8);
        assertEquals("300.0 KB", a.state.getText().toString());
        click(root(a), "清理缓存");
        assertEquals("0.0 KB", a.state.getText().toString());
        // Clearing also removes the subfolder, leaving the cache directory empty.
        assertEquals(0, app.getCacheDir().listFiles().length);
    }

    @Test public void speedTestDownloadsFromServer() {
        LocalServer.start();
        ToolActivity a = open(9);
        click(root(a), "开始下载测速");
        // The state ends with Mbps only once the download from the local server has been measured.
        waitFor(() -> a.state.getText().toString().endsWith("Mbps"));
        assertTrue(Double.parseDouble(a.state.getText().toString().replace(" Mbps", "")) > 0);
    }

    @Test public void torchTurnsOnAndGoesOffWhenLeaving() throws Exception {
        // The permission and a camera with a flash are registered before the screen opens, for the
        // tool to find them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cm).addCamera("0", c);
        ActivityController<ToolActivity> ctl = controller(10);
        click(root(ctl.get()), "开启 / 关闭");
        assertEquals("手电筒已开启", ctl.get().state.getText().toString());
        assertTrue(shadowOf(cm).getTorchMode("0"));
        // The controller is removed from opened so close does not destroy it a second time.
        ctl.pause().stop(); opened.remove(ctl); ctl.destroy();
        assertFalse(shadowOf(cm).getTorchMode("0"));
    }

    /**
     * Months are zero-based here, as in DatePickerDialog.
     */
    void date(ToolActivity a, String button, int y, int m, int d) { click(root(a), button); DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog(); p.updateDate(y, m, d); p.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle(); }

    @Test public void datesCountDaysBetween() {
        ToolActivity a = open(12);
        // March 1 and January 1, 2024 are picked with the end date earlier than the start date.
        // January's 31 days plus the 29 days of leap February give 60, so the order does not
        // change the count.
        date(a, "开始日期", 2024, 2, 1); date(a, "结束日期", 2024, 0, 1);
        click(root(a), "计算间隔");
        assertTrue(TestViews.texts(root(a)).contains("60 天"));
    }

    @Test public void headerFavoritesAndShares() {
        ToolActivity a = open(3);
        // Header child 3 toggles favorite_3 in the box preferences.
        a.header.getChildAt(3).performClick(); idle();
        assertTrue(app.getSharedPreferences("box", 0).getBoolean("favorite_3", false));
        assertEquals("已添加到我的收藏", ShadowToast.getTextOfLatestToast());
        a.header.getChildAt(3).performClick(); idle();
        // The default of true means this passes only if the key holds false, not if it was
        // removed.
        assertFalse(app.getSharedPreferences("box", 0).getBoolean("favorite_3", true));
        a.header.getChildAt(2).performClick(); idle();
        // The share button starts a chooser whose EXTRA_INTENT carries the text to send.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Data.NAMES[3] + " · 黑猫盒子", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
