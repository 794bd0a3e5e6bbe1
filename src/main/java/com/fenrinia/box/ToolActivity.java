/*
 * Builds one tool screen chosen by the integer "tool" extra. Index 0 builds text recognition;
 * every other index goes through generic(), which can build image compression or watermarking, PDF
 * tools, QR codes, a calculator, unit conversion, notes, to-dos, cache cleaning, a speed test, a
 * flashlight or a date interval. System pickers report back to onActivityResult by request code:
 * 101/102 for images, 201–203 for PDF picks, 301 for saving. Outputs are written to cache files,
 * then save() copies them into a document the user creates. Slow jobs run through background() on
 * one worker thread, guarded by the volatile busy flag. Shared view fields stay null unless the
 * current tool creates them.
 */
package com.fenrinia.box;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on ScreenActivity for the body and column containers and for helpers such as setup,
 * headerAction, card, field, action, paragraph, toast, info and share, which are used here but not
 * defined here.
 */
public class ToolActivity extends ScreenActivity {
    /**
     * id is the tool index and picks every branch below. selected holds the current bitmap: a
     * picked or captured image, or a generated QR code. preview, result and state are reused by
     * several tools, so code that touches them checks for null when the current tool may not have
     * built them.
     */
    int id; Bitmap selected; Uri selectedUri; ImageView preview; EditText result; TextView state; TextView calcDisplay;
    LinearLayout resultActions;
    /**
     * torch mirrors the flash state this screen last set. torchId caches the first camera that
     * reports a flash unit.
     */
    CameraManager cameras; String torchId; boolean torch;
    /**
     * quality is the JPEG quality for compression, kept in 10..100 by the seek bar listener.
     */
    int quality = 80; TextView sizeLabel; int pdfMode = 0;
    /**
     * The default watermark text; the watermark field's text watcher replaces it on every edit.
     */
    String watermark = "黑猫盒子";
    String ocrText = "";
    TextRecognizer recognizer;
    LinearLayout resultCard;
    /**
     * Set by save() just before the create-document picker opens, so the 301 result knows which
     * cache file to copy.
     */
    File exportFile; String exportMime, exportName;
    /**
     * A single thread runs background jobs one at a time, in the order they are submitted.
     */
    ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * volatile because the worker thread clears it in a finally block while the UI thread reads it
     * before starting new work. recognize() uses the same flag, so OCR and background jobs exclude
     * each other.
     */
    volatile boolean busy = false;
    /**
     * expression is the calculator's raw text, using * / - in place of the display symbols.
     * actionAfterPermission records what to resume after the camera permission result: 1 means
     * take a photo, 2 means toggle the torch, 0 means nothing is pending.
     */
    String expression = ""; int actionAfterPermission = 0;

    /**
     * A missing extra gives 0, the OCR screen. The views are built before the saved state is read
     * below, because restoring writes into preview, result and calcDisplay.
     */
    @Override public void onCreate(Bundle b) { super.onCreate(b); id = getIntent().getIntExtra("tool", 0);
        setup(Data.NAMES[id], "黑猫盒子 · 实用工具");
        headerAction("share", () -> share(Data.NAMES[id] + " · 黑猫盒子"));
        headerAction("star", () -> favorite());
        if (id == 0) ocr(); else generic();
        if (b != null) {
            // The image is decoded again from its URI rather than taken from the bundle. Any
            // failure, such as a URI that can no longer be read, leaves the screen with no
            // selection.
            String uri = b.getString("imageUri"); if (uri != null) try { selectedUri = Uri.parse(uri); selected = readBitmap(selectedUri); if (preview != null) preview.setImageBitmap(selected); } catch (Exception ignored) {}
            String file = b.getString("exportFile"); if (file != null) exportFile = new File(file);
            // Restored text also reveals the result field and its action row, which the OCR screen
            // keeps hidden until a recognition succeeds.
            if (id == 0 && result != null) { ocrText = b.getString("ocrText", ""); if (!ocrText.isEmpty()) { result.setVisibility(View.VISIBLE); if (resultActions != null) resultActions.setVisibility(View.VISIBLE); result.setText(ocrText); state.setText("识别结果已恢复"); } }
            // calcDisplay exists only on the calculator screen, hence the id check; an empty
            // expression shows "0".
            if (id == 4) { expression = b.getString("expression", ""); calcDisplay.setText(expression.isEmpty() ? "0" : expression); }
        }
    }
    /**
     * The expression is saved for every tool but read back only when id is 4. OCR text is taken
     * from the field, so the user's edits survive recreation.
     */
    @Override protected void onSaveInstanceState(Bundle b) { super.onSaveInstanceState(b); if (selectedUri != null) b.putString("imageUri", selectedUri.toString()); if (exportFile != null) b.putString("exportFile", exportFile.getAbsolutePath()); if (id == 0 && result != null) b.putString("ocrText", result.getText().toString()); b.putString("expression", expression); }
    /**
     * Flips a per-tool boolean stored under "favorite_" plus the id. The toast is chosen from the
     * old value, so a tool that was on reports removal.
     */
    void favorite() { SharedPreferences sp = getSharedPreferences("box", MODE_PRIVATE); String k = "favorite_" + id; boolean on = sp.getBoolean(k, false); sp.edit().putBoolean(k, !on).apply(); toast(on ? "已取消收藏" : "已添加到我的收藏"); }

    /**
     * Builds the OCR screen: an intro banner, a row of three equal-width tip cells, pick and
     * camera buttons, a result card that starts with a sample preview, a tips card and links to
     * related tools.
     */
    void ocr() {
        Ui.section(body, hero("图片转文字\n轻松提取", "选择清晰的图片、文档或截图，识别后可编辑、复制并导出文本。", "识别与 TXT 导出免费", R.drawable.art_ocr_cutout));
        LinearLayout tips = Ui.row(this); Ui.round(tips, 0xeeffffff, 13); Ui.pad(tips, 8, 10, 8, 10);
        String[] icons = {"target", "globe", "copy"}; String[] titles = {"清晰识别", "中英识别", "复制导出"}; String[] descriptions = {"清晰图片效果更好", "支持中文与英文", "编辑并导出 TXT"};
        // Each cell gets weight 1 with width 0, so the three share the row equally whatever their
        // text length.
        for (int i = 0; i < 3; i++) { LinearLayout cell = Ui.col(this); cell.setGravity(Gravity.CENTER); Ui.pad(cell, 4, 4, 4, 4); cell.addView(icon(icons[i], Ui.PURPLE, 26)); LinearLayout labels = Ui.col(this); Ui.pad(labels, 0, 6, 0, 0); TextView title = Ui.text(this, titles[i], 12, Ui.INK, true); title.setGravity(Gravity.CENTER); labels.addView(title, Ui.lp(this, -1, -2)); Ui.gap(labels, 5); TextView desc = Ui.text(this, descriptions[i], 9, Ui.MUTED, false); desc.setGravity(Gravity.CENTER); desc.setMaxLines(3); labels.addView(desc); cell.addView(labels, Ui.lp(this, -1, -2)); tips.addView(cell, new LinearLayout.LayoutParams(0, -2, 1)); }
        Ui.section(body, tips);
        Ui.gap(body, 3); action(body, "▧  选择图片识别", true, this::pickImage); action(body, "◎  拍照识别", false, this::camera);
        Ui.gap(body, 14); resultCard = card("识别结果预览");
        LinearLayout preRow = Ui.row(this);
        preview = Ui.image(this, R.drawable.document_sample, 105, 80); Ui.round(preview, 0xffece8fa, 9); preRow.addView(preview);
        LinearLayout preText = Ui.col(this); Ui.pad(preText, 10, 0, 0, 0); preText.addView(Ui.text(this, "产品需求文档", 14, Ui.INK, true)); Ui.gap(preText, 7); preText.addView(Ui.text(this, "一、产品概述\n黑猫盒子是一款高效实用的工具箱应用，提供 OCR 识别、PDF 处理等工具。", 12, Ui.INK, false)); preRow.addView(preText, new LinearLayout.LayoutParams(0, -2, 1));
        resultCard.addView(preRow);
        state = Ui.text(this, "示例预览 · 选择图片开始识别", 11, Ui.MUTED, false); Ui.pad(state, 0, 9, 0, 0); resultCard.addView(state);
        // Stays hidden until recognition succeeds or OCR text is restored; both paths make it and
        // resultActions visible together.
        result = field(resultCard, "识别结果会出现在这里，可直接编辑", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); result.setMinLines(3); result.setVisibility(View.GONE);
        resultActions = Ui.row(this); resultActions.setVisibility(View.GONE); TextView copy = Ui.button(this, "复制文本", false, this::copyResult); TextView export = Ui.button(this, "导出 TXT", true, this::exportText);
        resultActions.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1); p.leftMargin = Ui.d(this, 8); resultActions.addView(export, p); Ui.gap(resultCard, 9); resultCard.addView(resultActions);
        paragraph(card("使用小贴士"), "✓  图片清晰、文字方向正确，识别效果更好\n✓  支持识别中文、英文与印刷体内容\n✓  识别后可复制文本或免费导出 TXT 文件");
        // Each chip opens another tool through Data.tool with a fixed index: 2, then 1, then 3.
        LinearLayout related = card("相关工具"); LinearLayout rr = Ui.row(this); int[] ids = {2, 1, 3}; for (int rid : ids) { TextView chip = Ui.pill(this, Data.NAMES[rid] + " ›", false); Ui.clickable(chip, () -> Data.tool(this, rid)); rr.addView(chip, new LinearLayout.LayoutParams(0, Ui.d(this, 38), 1)); } related.addView(rr);
    }
    /**
     * Draws the shared header from the Data arrays at index id, then builds the tool body. An
     * index with no case gets only the header.
     */
    void generic() {
        LinearLayout h = Ui.card(this); LinearLayout top = Ui.row(this); top.addView(new IconView(this, Data.ICONS[id], Data.COLORS[id], true), Ui.lp(this, 52, 52));
        LinearLayout text = Ui.col(this); Ui.pad(text, 13, 0, 0, 0); text.addView(Ui.text(this, Data.NAMES[id], 23, Ui.INK, true)); Ui.gap(text, 6); text.addView(Ui.text(this, Data.DESC[id], 12, Ui.MUTED, false)); top.addView(text, new LinearLayout.LayoutParams(0, -2, 1)); h.addView(top); Ui.section(body, h);
        // Indexes 1 and 11 share imageTool(), which branches on id for compression versus
        // watermarking.
        switch (id) { case 1: case 11: imageTool(); break; case 2: pdf(); break; case 3: qr(); break; case 4: calculator(); break; case 5: units(); break; case 6: notes(); break; case 7: todos(); break; case 8: cleaner(); break; case 9: speed(); break; case 10: flash(); break; case 12: dates(); break; }
    }
    /**
     * Request code 101; onActivityResult decodes the chosen image and passes it to the current
     * tool.
     */
    void pickImage() { Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("image/*"); startActivityForResult(i, 101); }
    /**
     * Both buttons close the dialog. Cancel clears the pending action; Continue requests CAMERA
     * with code 11, which onRequestPermissionsResult checks.
     */
    void explainCameraPermission() { new AlertDialog.Builder(this).setTitle("相机权限说明").setMessage(actionAfterPermission == 1 ? "拍照识别需要相机权限，图片在本机识别。可取消并选择已有图片。" : "手电筒需要相机权限，仅控制闪光灯，不拍摄照片或视频。").setNegativeButton("取消", (d, w) -> actionAfterPermission = 0).setPositiveButton("继续", (d, w) -> requestPermissions(new String[]{Manifest.permission.CAMERA}, 11)).show(); }
    /**
     * Without permission, it records action 1 and explains first; a grant re-enters this method.
     * Code 102 returns only the small extras thumbnail, since no output URI is supplied.
     */
    void camera() { if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { actionAfterPermission = 1; explainCameraPermission(); return; } Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); if (i.resolveActivity(getPackageManager()) != null) startActivityForResult(i, 102); else toast("设备没有可用的相机应用，请选择图片"); }
    /**
     * The recognizer is created on first use and closed in onDestroy. busy is set here and cleared
     * only in the listeners, so a second image or a background job is refused while recognition
     * runs.
     */
    void recognize(Bitmap bmp) { if (busy) { toast("正在识别，请稍候"); return; } busy = true; state.setText("正在本机识别…"); if (recognizer == null) recognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
        // Rotation 0 is passed because readBitmap has already applied EXIF rotation. On success,
        // the listener returns early if the screen is finishing, after clearing busy.
        recognizer.process(InputImage.fromBitmap(bmp, 0)).addOnSuccessListener(text -> { busy = false; if (isFinishing()) return; ocrText = text.getText(); state.setText(ocrText.isEmpty() ? "没有检测到文字，请选择清晰的图片" : "识别完成 · " + ocrText.length() + " 个字符"); result.setVisibility(View.VISIBLE); if (resultActions != null) resultActions.setVisibility(View.VISIBLE); result.setText(ocrText); })
        .addOnFailureListener(e -> { busy = false; state.setText("识别失败，请重新选择图片"); info("识别失败", e.getLocalizedMessage()); }); }
    /**
     * Whitespace-only text counts as empty, so nothing is copied and the clipboard keeps its old
     * content.
     */
    void copyResult() { String r = result.getText().toString(); if (r.trim().isEmpty()) { toast("请先识别图片或输入文字"); return; } ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); cm.setPrimaryClip(ClipData.newPlainText("识别结果", r)); toast("已复制到剪贴板"); }
    /**
     * Writes UTF-8 to a fixed cache file, ocr.txt, which each export overwrites. The user's copy
     * is made later by the 301 branch of onActivityResult.
     */
    void exportText() { String r = result.getText().toString(); if (r.trim().isEmpty()) { toast("暂无可导出的文字"); return; } try { File f = new File(getCacheDir(), "ocr.txt"); try (FileOutputStream o = new FileOutputStream(f)) { o.write(r.getBytes("UTF-8")); } save(f, "text/plain", "黑猫盒子-识别结果.txt"); } catch (Exception e) { error(e); } }

    /**
     * Index 1 builds a quality slider for compression; index 11 builds a watermark text field.
     * Both end with the same pick, preview and process controls.
     */
    void imageTool() {
        LinearLayout c = card(id == 1 ? "压缩设置" : "添加文字水印");
        paragraph(c, id == 1 ? "保留原图，调整 JPG 质量后导出新文件。PNG 透明背景导出 JPG 后会变为白色。" : "水印只会写入导出的副本，原图不会改变。");
        // Progress runs 0..90 and maps to quality 10..100. setProgress(70) runs before the
        // listener is attached, so the starting quality stays at the field's 80, which matches the
        // label.
        if (id == 1) { sizeLabel = Ui.text(this, "图片质量：80%", 14, Ui.INK, true); Ui.gap(c, 12); c.addView(sizeLabel); SeekBar s = new SeekBar(this); s.setMax(90); s.setProgress(70); c.addView(s, Ui.lp(this, -1, 40)); s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar x, int progress, boolean u) { quality = progress + 10; sizeLabel.setText("图片质量：" + quality + "%"); } public void onStartTrackingTouch(SeekBar x) {} public void onStopTrackingTouch(SeekBar x) {} }); }
        else field(c, "水印文字", watermark, InputType.TYPE_CLASS_TEXT).addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int start, int count, int after) {} public void onTextChanged(CharSequence s, int start, int before, int count) { watermark = s.toString(); } public void afterTextChanged(Editable e) {} });
        // The preview is 230 dp tall, and state reports the picked image's pixel size once
        // onActivityResult sets it.
        action(c, "选择图片", true, this::pickImage); preview = new ImageView(this); preview.setScaleType(ImageView.ScaleType.FIT_CENTER); LinearLayout.LayoutParams pp = Ui.lp(this, -1, 230); pp.topMargin = Ui.d(this, 12); c.addView(preview, pp); state = Ui.text(this, "未选择图片", 12, Ui.MUTED, false); c.addView(state); action(c, id == 1 ? "压缩并导出 JPG" : "生成并导出水印图片", true, this::processImage);
    }
    // Downsamples to at most about 2400 px on the long side and applies the EXIF rotation.
    Bitmap readBitmap(Uri u) throws Exception { BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true; try (InputStream in = getContentResolver().openInputStream(u)) { BitmapFactory.decodeStream(in, null, o); } if (o.outWidth <= 0) throw new IOException("无法读取图片"); int s = 1; while (Math.max(o.outWidth, o.outHeight) / s > 2400) s *= 2; o.inJustDecodeBounds = false; o.inSampleSize = s; o.inPreferredConfig = Bitmap.Config.ARGB_8888; Bitmap b; try (InputStream in = getContentResolver().openInputStream(u)) { b = BitmapFactory.decodeStream(in, null, o); } if (b == null) throw new IOException("图片解码失败"); int r = 0; try (InputStream in = getContentResolver().openInputStream(u)) { int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); if (orientation == ExifInterface.ORIENTATION_ROTATE_90) r = 90; if (orientation == ExifInterface.ORIENTATION_ROTATE_180) r = 180; if (orientation == ExifInterface.ORIENTATION_ROTATE_270) r = 270; } catch (Exception ignored) {} if (r != 0) { Matrix m = new Matrix(); m.postRotate(r); Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true); if (rotated != b) b.recycle(); b = rotated; } return b; }
    /**
     * The image is drawn over white, so transparent pixels export as white in the JPEG. The
     * watermark is right-aligned at 95% of the width and 94% of the height, with text size the
     * larger of 20 and width/22; an 1100 px wide image gets size 50. Compression uses the chosen
     * quality and watermarking uses 95.
     */
    void processImage() { if (selected == null) { toast("请先选择图片"); return; } if (id == 11 && watermark.trim().isEmpty()) { toast("请输入水印文字"); return; } background(() -> { Bitmap out = Bitmap.createBitmap(selected.getWidth(), selected.getHeight(), Bitmap.Config.ARGB_8888); Canvas c = new Canvas(out); c.drawColor(Color.WHITE); c.drawBitmap(selected, 0, 0, null); if (id == 11) { Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); p.setTextSize(Math.max(20, out.getWidth() / 22f)); p.setColor(0xccffffff); p.setShadowLayer(3f, 0, 1, 0xaa000000); p.setTextAlign(Paint.Align.RIGHT); c.drawText(watermark, out.getWidth() * .95f, out.getHeight() * .94f, p); } File f = new File(getCacheDir(), "processed.jpg"); try (FileOutputStream o = new FileOutputStream(f)) { out.compress(Bitmap.CompressFormat.JPEG, id == 1 ? quality : 95, o); } out.recycle(); runOnUiThread(() -> { state.setText("已处理 · " + format(f.length())); save(f, "image/jpeg", id == 1 ? "黑猫盒子-压缩.jpg" : "黑猫盒子-水印.jpg"); }); }); }

    /**
     * PDFBoxResourceLoader.init runs before any PDFBox call later in this screen. The three
     * buttons share pickDocs and differ only in MIME type and request code.
     */
    void pdf() { PDFBoxResourceLoader.init(getApplicationContext()); LinearLayout c = card("PDF 文档处理"); paragraph(c, "支持图片转 PDF、多份 PDF 合并、按页拆分。所有处理均在设备本地完成。"); action(c, "图片转 PDF", true, () -> pickDocs("image/*", 201)); action(c, "合并 PDF 文件", false, () -> pickDocs("application/pdf", 202)); action(c, "提取 PDF 页面", false, () -> pickDocs("application/pdf", 203)); paragraph(card("使用说明"), "图片转 PDF / 合并：在文件选择器中长按以多选，按选择顺序处理。\n提取页面：选择 PDF 后输入页码范围，例如 1-3。\n加密文档需要先解除密码保护。"); state = Ui.text(this, "请选择需要处理的文件", 12, Ui.MUTED, false); c.addView(state); }
    /**
     * Multi-select is allowed for 201 and 202; the page-extraction pick (203) takes a single file.
     */
    void pickDocs(String type, int code) { Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType(type); i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, code != 203); startActivityForResult(i, code); }
    /**
     * A multi-select result arrives as ClipData in selection order, and a single pick arrives as
     * getData(). If neither is set, the list is empty.
     */
    ArrayList<Uri> uris(Intent data) { ArrayList<Uri> l = new ArrayList<>(); if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) l.add(data.getClipData().getItemAt(i).getUri()); else if (data.getData() != null) l.add(data.getData()); return l; }
    /**
     * Every page is 595 units wide, with height scaled to keep the aspect ratio: a 1200×1600 image
     * gives round(1600×595/1200) = 793. Page numbers start at 1, and each bitmap is recycled once
     * drawn. pdf.close() runs in finally even if a read fails.
     */
    void makePdf(ArrayList<Uri> in) { background(() -> { File out = new File(getCacheDir(), "images.pdf"); PdfDocument pdf = new PdfDocument(); try { int n = 0; for (Uri u : in) { Bitmap b = readBitmap(u); int h = Math.max(1, Math.round(b.getHeight() * 595f / b.getWidth())); PdfDocument.Page page = pdf.startPage(new PdfDocument.PageInfo.Builder(595, h, ++n).create()); page.getCanvas().drawBitmap(b, null, new Rect(0, 0, 595, h), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)); pdf.finishPage(page); b.recycle(); } try (FileOutputStream o = new FileOutputStream(out)) { pdf.writeTo(o); } } finally { pdf.close(); } runOnUiThread(() -> { state.setText("已生成 " + in.size() + " 页 PDF"); save(out, "application/pdf", "黑猫盒子-图片.pdf"); }); }); }
    /**
     * Fewer than two files is rejected before any work starts. The streams are kept in a list so
     * the finally block can close them after mergeDocuments has read them, and the temp-file-only
     * setting buffers the merge on disk instead of the heap.
     */
    void mergePdf(ArrayList<Uri> in) { if (in.size() < 2) { toast("请选择至少两份 PDF"); return; } background(() -> { PDFMergerUtility m = new PDFMergerUtility(); ArrayList<InputStream> streams = new ArrayList<>(); File out = new File(getCacheDir(), "merged.pdf"); try { for (Uri u : in) { InputStream s = getContentResolver().openInputStream(u); streams.add(s); m.addSource(s); } m.setDestinationFileName(out.getAbsolutePath()); m.mergeDocuments(MemoryUsageSetting.setupTempFileOnly()); } finally { for (InputStream s : streams) s.close(); } runOnUiThread(() -> save(out, "application/pdf", "黑猫盒子-合并.pdf")); }); }
    /**
     * "1-3" gives first=1, last=3 and imports zero-based pages 0..2, and "2" extracts only page 2.
     * Non-numeric input throws NumberFormatException, which background() shows as an error. The
     * range is checked only after the document is loaded, because the page count is needed.
     */
    void splitPdf(Uri u) { EditText e = new EditText(this); e.setHint("例如：1-3 或 2"); new AlertDialog.Builder(this).setTitle("提取页码范围").setView(e).setPositiveButton("提取", (d, w) -> background(() -> { String[] parts = e.getText().toString().trim().split("-"); int first = Integer.parseInt(parts[0]); int last = parts.length > 1 ? Integer.parseInt(parts[1]) : first; File out = new File(getCacheDir(), "pages.pdf"); try (InputStream in = getContentResolver().openInputStream(u); PDDocument src = PDDocument.load(in); PDDocument dst = new PDDocument()) { if (first < 1 || last < first || last > src.getNumberOfPages()) throw new IOException("页码范围无效，文档共 " + src.getNumberOfPages() + " 页"); for (int i = first - 1; i < last; i++) dst.importPage(src.getPage(i)); dst.save(out); } runOnUiThread(() -> save(out, "application/pdf", "黑猫盒子-提取.pdf")); })).setNegativeButton("取消", null).show(); }

    /**
     * The text is encoded as UTF-8 into a 768×768 QR matrix with a 2-module margin, and each
     * matrix cell is painted dark or white. The result is stored in selected, so "save" writes
     * whichever bitmap is current. An image picked later for decoding replaces it.
     */
    void qr() { LinearLayout c = card("二维码生成与识别"); EditText in = field(c, "输入文字或网址", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); preview = new ImageView(this); preview.setScaleType(ImageView.ScaleType.FIT_CENTER); c.addView(preview, Ui.lp(this, -1, 230)); action(c, "生成二维码", true, () -> { String text = in.getText().toString(); if (text.isEmpty()) { toast("请输入内容"); return; } try { Map<EncodeHintType, Object> h = new HashMap<>(); h.put(EncodeHintType.CHARACTER_SET, "UTF-8"); h.put(EncodeHintType.MARGIN, 2); BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 768, 768, h); Bitmap b = Bitmap.createBitmap(768, 768, Bitmap.Config.ARGB_8888); int[] pixels = new int[768 * 768]; for (int y = 0; y < 768; y++) for (int x = 0; x < 768; x++) pixels[y * 768 + x] = m.get(x, y) ? 0xff171127 : Color.WHITE; b.setPixels(pixels, 0, 768, 0, 0, 768, 768); selected = b; preview.setImageBitmap(b); } catch (Exception e) { error(e); } }); action(c, "保存二维码", false, () -> { if (selected == null) { toast("请先生成二维码"); return; } try { File f = new File(getCacheDir(), "qr.png"); try (FileOutputStream o = new FileOutputStream(f)) { selected.compress(Bitmap.CompressFormat.PNG, 100, o); } save(f, "image/png", "黑猫盒子-二维码.png"); } catch (Exception e) { error(e); } }); action(c, "从图片识别二维码", false, () -> pickImage()); result = field(c, "识别到的内容", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); action(c, "复制识别内容", false, this::copyResult); }
    /**
     * Reads the ARGB pixels into a luminance source and binarizes them. If no code is found,
     * decode throws, and background() shows that through error().
     */
    void decodeQr(Bitmap b) { background(() -> { int[] pixels = new int[b.getWidth() * b.getHeight()]; b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight()); RGBLuminanceSource src = new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels); Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(src))); runOnUiThread(() -> { result.setText(r.getText()); toast("识别成功"); }); }); }

    /**
     * Lays out a 5×4 key grid; only "=" is filled with the accent colour. Every key goes through
     * calcKey with its label.
     */
    void calculator() { LinearLayout c = card(null); calcDisplay = Ui.text(this, "0", 36, Ui.INK, true); calcDisplay.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); calcDisplay.setTextIsSelectable(true); c.addView(calcDisplay, Ui.lp(this, -1, 85)); String[][] keys = {{"AC", "⌫", "%", "÷"}, {"7", "8", "9", "×"}, {"4", "5", "6", "−"}, {"1", "2", "3", "+"}, {"±", "0", ".", "="}}; for (String[] row : keys) { LinearLayout r = Ui.row(this); for (String k : row) { TextView b = Ui.text(this, k, 23, k.equals("=") ? Color.WHITE : Ui.INK, true); b.setGravity(Gravity.CENTER); Ui.round(b, k.equals("=") ? Ui.PURPLE : 0xfff1edff, 15); Ui.clickable(b, () -> calcKey(k)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Ui.d(this, 61), 1); p.setMargins(Ui.d(this, 3), Ui.d(this, 3), Ui.d(this, 3), Ui.d(this, 3)); r.addView(b, p); } c.addView(r); } }
    /**
     * "=" replaces expression only if evaluation succeeds. "2+3*4" becomes "14", while "5/0" gives
     * Infinity, is rejected, and stays on screen. "±" toggles one leading minus, so an empty
     * expression becomes "-". Internal * and / are shown back as × and ÷.
     */
    void calcKey(String k) { try { if (k.equals("AC")) expression = ""; else if (k.equals("⌫")) { if (!expression.isEmpty()) expression = expression.substring(0, expression.length() - 1); } else if (k.equals("=")) { if (!expression.isEmpty()) { double v = new Expression(expression).parse(); if (Double.isInfinite(v) || Double.isNaN(v)) throw new IllegalArgumentException(); expression = number(v); } } else if (k.equals("±")) expression = expression.startsWith("-") ? expression.substring(1) : "-" + expression; else { String rep = k; if (k.equals("×")) rep = "*"; else if (k.equals("÷")) rep = "/"; else if (k.equals("−")) rep = "-"; expression += rep; } calcDisplay.setText(expression.isEmpty() ? "0" : expression.replace('*', '×').replace('/', '÷')); } catch (Exception e) { toast("算式无效或除数为零"); } }
    /**
     * Uses the shortest decimal from Double.toString, so 14.0 prints as "14". toPlainString avoids
     * exponent notation, so 1.0E21 prints in full digits.
     */
    String number(double v) { return new BigDecimal(Double.toString(v)).stripTrailingZeros().toPlainString(); }
    // Recursive-descent evaluator for + - * / with unary sign and trailing percent.
    static class Expression { String s; int p; Expression(String value) { s = value; } double parse() { double v = sum(); if (p != s.length()) throw new IllegalArgumentException(); return v; } double sum() { double v = product(); while (p < s.length() && (s.charAt(p) == '+' || s.charAt(p) == '-')) { char c = s.charAt(p++); double x = product(); if (c == '+') v += x; else v -= x; } return v; } double product() { double v = atom(); while (p < s.length() && (s.charAt(p) == '*' || s.charAt(p) == '/')) { char c = s.charAt(p++); double x = atom(); if (c == '*') v *= x; else v /= x; } return v; } double atom() { int sign = 1; if (p < s.length() && (s.charAt(p) == '-' || s.charAt(p) == '+') && s.charAt(p++) == '-') sign = -1; int b = p; while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.')) p++; if (b == p) throw new IllegalArgumentException(); double v = Double.parseDouble(s.substring(b, p)); if (p < s.length() && s.charAt(p) == '%') { p++; v /= 100; } return sign * v; } }

    /**
     * Non-temperature units convert through a base unit: value × factor[from] / factor[to]. One
     * foot to kilometres is 1×0.3048/1000 = 0.0003048. Temperature converts to Celsius first and
     * then to the target, so 212 °F becomes 100 °C and then 373.15 K. Results are printed with 8
     * significant digits.
     */
    void units() { LinearLayout c = card("单位换算"); String[][] names = {{"米", "千米", "厘米", "毫米", "英寸", "英尺"}, {"千克", "克", "斤", "磅"}, {"平方米", "平方千米", "公顷", "亩"}, {"摄氏度", "华氏度", "开尔文"}}; double[][] factor = {{1, 1000, .01, .001, .0254, .3048}, {1, .001, .5, .45359237}, {1, 1000000, 10000, 666.6666667}, {1, 1, 1}}; Spinner cat = spinner(c, new String[]{"长度", "重量", "面积", "温度"}); EditText in = field(c, "输入数值", "1", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED); Spinner from = spinner(c, names[0]); Spinner to = spinner(c, names[0]); TextView out = Ui.text(this, "", 26, Ui.PURPLE, true); Ui.gap(c, 16); c.addView(out); cat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> a, View v, int p, long id) { setSpinner(from, names[p]); setSpinner(to, names[p]); to.setSelection(1); } public void onNothingSelected(AdapterView<?> a) {} }); action(c, "开始换算", true, () -> { try { double v = Double.parseDouble(in.getText().toString()); int ci = cat.getSelectedItemPosition(), a = from.getSelectedItemPosition(), b = to.getSelectedItemPosition(); if (ci == 3) { if (a != 0) v = a == 1 ? (v - 32) * 5 / 9 : v - 273.15; if (b != 0) v = b == 1 ? v * 9 / 5 + 32 : v + 273.15; } else v = v * factor[ci][a] / factor[ci][b]; out.setText(String.format(Locale.CHINA, "%.8g %s", v, names[ci][b])); } catch (Exception e) { toast("请输入有效的数字"); } }); }
    /**
     * Adds a full-width spinner, 47 dp tall with an 8 dp top margin, to the given container and
     * returns it.
     */
    Spinner spinner(LinearLayout p, String[] items) { Spinner s = new Spinner(this); setSpinner(s, items); LinearLayout.LayoutParams pp = Ui.lp(this, -1, 47); pp.topMargin = Ui.d(this, 8); p.addView(s, pp); return s; }
    /**
     * Swaps in a new adapter. The units category listener uses this to refill both unit spinners
     * and then selects the second unit as the target.
     */
    void setSpinner(Spinner s, String[] items) { ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items); a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); s.setAdapter(a); }
    /**
     * One note is kept as two shared-preference strings and written only when the save button is
     * pressed. Leaving without saving discards the edits.
     */
    void notes() { LinearLayout c = card("我的笔记"); EditText title = field(c, "笔记标题", getSharedPreferences("box", MODE_PRIVATE).getString("note_title", "随手记"), InputType.TYPE_CLASS_TEXT); EditText body = field(c, "写下你的灵感…", getSharedPreferences("box", MODE_PRIVATE).getString("note_content", ""), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); body.setMinLines(12); body.setGravity(Gravity.TOP); action(c, "保存笔记", true, () -> { getSharedPreferences("box", MODE_PRIVATE).edit().putString("note_title", title.getText().toString()).putString("note_content", body.getText().toString()).apply(); toast("已保存到本机"); }); action(c, "分享笔记", false, () -> share(title.getText() + "\n\n" + body.getText())); }
    void todos() { LinearLayout c = card("今天也要有条不紊"); EditText in = field(c, "添加一个新任务", "", InputType.TYPE_CLASS_TEXT); LinearLayout box = Ui.col(this); action(c, "＋ 添加任务", true, () -> { String t = in.getText().toString().trim(); if (!t.isEmpty()) { addTodo(box, t, false); in.setText(""); saveTodos(box); } }); Ui.gap(c, 14); c.addView(box); String raw = getSharedPreferences("box", MODE_PRIVATE).getString("todos", ""); try { JSONArray a = new JSONArray(raw.isEmpty() ? "[]" : raw); for (int i = 0; i < a.length(); i++) { JSONObject o = a.getJSONObject(i); addTodo(box, o.getString("text"), o.getBoolean("done")); } } catch (Exception ignored) {} paragraph(card("操作提示"), "点击任务前的方框标记完成，长按任务可以删除。任务保存在本机。"); }
    /**
     * setChecked runs before the listener is attached, so loading saved tasks does not trigger
     * saveTodos. Each later toggle or long-press delete rewrites the whole list.
     */
    void addTodo(LinearLayout p, String s, boolean checked) { CheckBox cb = new CheckBox(this); cb.setText(s); cb.setTextColor(Ui.INK); cb.setTextSize(15); cb.setChecked(checked); Ui.pad(cb, 4, 8, 4, 8); cb.setButtonTintList(ColorStateList.valueOf(Ui.PURPLE)); cb.setOnCheckedChangeListener((x, c) -> saveTodos(p)); cb.setOnLongClickListener(v -> { new AlertDialog.Builder(this).setMessage("删除这条任务？").setPositiveButton("删除", (d, w) -> { p.removeView(cb); saveTodos(p); }).setNegativeButton("取消", null).show(); return true; }); p.addView(cb); }
    /**
     * Rebuilds the array from the container's children in order, so the container must hold only
     * CheckBoxes.
     */
    void saveTodos(LinearLayout p) { JSONArray a = new JSONArray(); try { for (int i = 0; i < p.getChildCount(); i++) { CheckBox b = (CheckBox) p.getChildAt(i); JSONObject o = new JSONObject(); o.put("text", b.getText()); o.put("done", b.isChecked()); a.put(o); } } catch (Exception ignored) {} getSharedPreferences("box", MODE_PRIVATE).edit().putString("todos", a.toString()).apply(); }

    /**
     * Clears the cache directory and the two in-memory caches on the UI thread, then measures the
     * directory again so the label shows what remains.
     */
    void cleaner() { LinearLayout c = card("应用缓存清理"); state = Ui.text(this, format(dirSize(getCacheDir())), 34, Ui.PURPLE, true); state.setGravity(Gravity.CENTER); c.addView(state, Ui.lp(this, -1, 110)); paragraph(c, "仅清理黑猫盒子自身产生的临时图片、PDF 和缓存。不会扫描或删除你的照片、文档及其他应用数据。"); action(c, "清理缓存", true, () -> { clearDir(getCacheDir()); LegacyImages.clearMemory(); DiscoverArt.cache.evictAll(); state.setText(format(dirSize(getCacheDir()))); toast("缓存清理完成"); }); }
    /**
     * Sums file lengths recursively; a directory that cannot be listed adds 0.
     */
    long dirSize(File d) { long s = 0; File[] files = d.listFiles(); if (files != null) for (File f : files) s += f.isDirectory() ? dirSize(f) : f.length(); return s; }
    /**
     * Empties each subdirectory before deleting it; the directory passed in is left in place.
     */
    void clearDir(File d) { File[] files = d.listFiles(); if (files != null) for (File f : files) { if (f.isDirectory()) clearDir(f); f.delete(); } }
    /**
     * Sizes above 1 MiB show two decimals in MB, otherwise one decimal in KB: 1536 bytes gives
     * "1.5 KB", and exactly 1048576 gives "1024.0 KB".
     */
    String format(long s) { return s > 1024 * 1024 ? String.format(Locale.CHINA, "%.2f MB", s / 1048576d) : String.format(Locale.CHINA, "%.1f KB", s / 1024d); }

    /**
     * Times a roughly 5 MB download; the timer includes connecting. Speed is bytes×8/seconds/10^6,
     * so 5,000,000 bytes in 4 s shows 10.00 Mbps. Connect and read timeouts are 15 s and 20 s.
     */
    void speed() { LinearLayout c = card("网络测速"); state = Ui.text(this, "准备就绪", 36, Ui.PURPLE, true); state.setGravity(Gravity.CENTER); c.addView(state, Ui.lp(this, -1, 120)); paragraph(c, "下载测速将从 Cloudflare 下载约 5 MB 测试数据，请留意移动数据流量。数值为本次 HTTP 下载的平均速度，受服务器和网络环境影响。"); action(c, "开始下载测速", true, () -> background(() -> { long start = System.nanoTime(); long bytes = 0; HttpURLConnection d = (HttpURLConnection) new URL("https://speed.cloudflare.com/__down?bytes=5000000").openConnection(); d.setConnectTimeout(15000); d.setReadTimeout(20000); try (InputStream in = d.getInputStream()) { byte[] buf = new byte[32768]; int n; while ((n = in.read(buf)) != -1) bytes += n; } finally { d.disconnect(); } double elapsed = (System.nanoTime() - start) / 1_000_000_000.0; String text = String.format(Locale.CHINA, "%.2f Mbps", bytes * 8 / elapsed / 1_000_000); runOnUiThread(() -> state.setText(text)); })); }

    /**
     * Builds the flashlight screen; the toggle button calls setTorch directly.
     */
    void flash() { LinearLayout c = card("一键照明"); TextView sun = Ui.text(this, "☀", 96, Ui.PURPLE, false); sun.setGravity(Gravity.CENTER); c.addView(sun, Ui.lp(this, -1, 210)); state = Ui.text(this, "手电筒已关闭", 16, Ui.MUTED, false); state.setGravity(Gravity.CENTER); c.addView(state, Ui.lp(this, -1, 35)); action(c, "开启 / 关闭", true, this::setTorch); paragraph(card("使用提示"), "首次使用需要相机权限。离开此页面时会自动关闭闪光灯。"); }
    /**
     * The flash-capable camera id is looked up once and cached. The torch state flips only after
     * setTorchMode succeeds.
     */
    void setTorch() { if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { actionAfterPermission = 2; explainCameraPermission(); return; } try { cameras = (CameraManager) getSystemService(CAMERA_SERVICE); if (torchId == null) for (String cameraId : cameras.getCameraIdList()) if (Boolean.TRUE.equals(cameras.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) { torchId = cameraId; break; } if (torchId == null) { toast("这台设备没有可用闪光灯"); return; } cameras.setTorchMode(torchId, !torch); torch = !torch; state.setText(torch ? "手电筒已开启" : "手电筒已关闭"); } catch (Exception e) { error(e); } }

    /**
     * Both calendars start at the current day. Calendar months are zero-based, hence the +1 when
     * building each LocalDate. The absolute value makes the order of the two dates irrelevant; the
     * 1st and the 31st of one month give 30.
     */
    void dates() { LinearLayout c = card("日期间隔"); Calendar[] cals = {Calendar.getInstance(), Calendar.getInstance()}; TextView[] labels = new TextView[2]; for (int i = 0; i < 2; i++) { final int index = i; labels[i] = Ui.button(this, (index == 0 ? "开始日期：" : "结束日期：") + date(cals[i]), false, () -> new DatePickerDialog(this, (x, y, m, d) -> { cals[index].set(y, m, d); labels[index].setText((index == 0 ? "开始日期：" : "结束日期：") + date(cals[index])); }, cals[index].get(Calendar.YEAR), cals[index].get(Calendar.MONTH), cals[index].get(Calendar.DAY_OF_MONTH)).show()); Ui.gap(c, 10); c.addView(labels[i], Ui.lp(this, -1, 42)); } TextView out = Ui.text(this, "0 天", 28, Ui.PURPLE, true); Ui.gap(c, 20); c.addView(out); action(c, "计算间隔", true, () -> { LocalDate a = LocalDate.of(cals[0].get(Calendar.YEAR), cals[0].get(Calendar.MONTH) + 1, cals[0].get(Calendar.DAY_OF_MONTH)), b = LocalDate.of(cals[1].get(Calendar.YEAR), cals[1].get(Calendar.MONTH) + 1, cals[1].get(Calendar.DAY_OF_MONTH)); out.setText(Math.abs(ChronoUnit.DAYS.between(a, b)) + " 天"); }); }
    /**
     * Formats the calendar's date as yyyy-MM-dd.
     */
    String date(Calendar c) { return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime()); }

    /**
     * Unlike Runnable, run() may throw checked exceptions, which background() catches and reports.
     */
    interface Work { void run() throws Exception; }
    /**
     * Refuses new work while busy, then shows a non-cancelable progress dialog. An exception is
     * reported on the UI thread. The finally block clears busy and dismisses the dialog even on
     * failure. Jobs post their own success updates with runOnUiThread.
     */
    void background(Work job) { if (busy) { toast("正在处理中，请稍候"); return; } busy = true; ProgressDialog pd = new ProgressDialog(this); pd.setMessage("正在本机处理，请稍候…"); pd.setCancelable(false); pd.show(); worker.execute(() -> { try { job.run(); } catch (Exception e) { runOnUiThread(() -> error(e)); } finally { busy = false; runOnUiThread(() -> { if (!isFinishing()) pd.dismiss(); }); } }); }
    /**
     * Nothing is shown once the screen is finishing. A null exception message falls back to a
     * generic prompt.
     */
    void error(Exception e) { if (!isFinishing()) info("操作未完成", e.getMessage() == null ? "请重试或选择其他文件" : e.getMessage()); }

    /**
     * Records the cache file, MIME type and name, then opens the create-document picker with code
     * 301. The fields must be set first, because the copy happens in the result callback.
     */
    void save(File temp, String type, String name) { exportFile = temp; exportMime = type; exportName = name; Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType(type); i.putExtra(Intent.EXTRA_TITLE, name); startActivityForResult(i, 301); }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a camera or picker that returns no intent, ends here with no
        // message.
        if (resultCode != RESULT_OK || data == null) return;
        // Copies the recorded cache file into the chosen document in 16 KiB chunks on the worker.
        // A null output stream is turned into an IOException so it shows as an error.
        if (requestCode == 301 && data.getData() != null) { Uri target = data.getData(); background(() -> { try (InputStream in = new FileInputStream(exportFile); OutputStream out = getContentResolver().openOutputStream(target)) { if (out == null) throw new IOException("无法写入目标文件"); byte[] buf = new byte[16384]; int n; while ((n = in.read(buf)) != -1) out.write(buf, 0, n); } runOnUiThread(() -> toast("已保存到所选位置")); }); return; }
        // Each PDF branch returns immediately. A page-extraction pick with no URI is ignored.
        if (requestCode == 201) { makePdf(uris(data)); return; } if (requestCode == 202) { mergePdf(uris(data)); return; } if (requestCode == 203) { if (data.getData() != null) splitPdf(data.getData()); return; }
        // New images are refused while a job runs, so the bitmap is not swapped under a worker.
        // Camera results are the extras thumbnail and clear an earlier pick's URI, so that image is
        // not restored; picked images are stored with their URI for restore.
        if (requestCode == 101 || requestCode == 102) { if (busy) { toast("请等待当前任务完成"); return; } try { selectedUri = requestCode == 102 ? null : data.getData(); selected = requestCode == 102 ? (Bitmap) data.getExtras().get("data") : readBitmap(selectedUri); if (selected == null) { toast("未获取到图片"); return; } if (preview != null) preview.setImageBitmap(selected); if (id == 0) recognize(selected); else if (id == 3) decodeQr(selected); else if (state != null) state.setText("已选择 " + selected.getWidth() + " × " + selected.getHeight() + " px"); } catch (Exception e) { error(e); } }
    }
    /**
     * Only request code 11 is handled, and the pending action decides whether to resume the camera
     * or the torch. A denial, or any other code, shows the permission hint.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) { super.onRequestPermissionsResult(code, permissions, results); if (code == 11 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) { if (actionAfterPermission == 1) camera(); else setTorch(); } else toast("未授予相机权限，可在系统设置中更改"); }
    /**
     * Turns the flash off when the screen stops, ignoring errors, and resets the flag so the next
     * toggle turns it on again.
     */
    @Override protected void onStop() { super.onStop(); if (torch && cameras != null) { try { cameras.setTorchMode(torchId, false); } catch (Exception ignored) {} torch = false; if (state != null) state.setText("手电筒已关闭"); } }
    /**
     * The manifest keeps this screen through a rotation, so a running job, its dialog and its
     * save step stay with the live screen; only the column is fitted to the new width.
     */
    @Override public void onConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); column.getLayoutParams().width = Math.min(getResources().getDisplayMetrics().widthPixels, Ui.d(this, 520)); column.requestLayout(); }
    /**
     * shutdown() lets an already submitted job finish but accepts no new ones. The recognizer is
     * closed only if OCR ever ran.
     */
    @Override protected void onDestroy() { super.onDestroy(); if (recognizer != null) recognizer.close(); worker.shutdown(); }
}
