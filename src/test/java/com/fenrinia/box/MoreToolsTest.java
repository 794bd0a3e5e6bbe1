/*
 * Robolectric tests that drive the tool screens through their views and check what the user would
 * see. Each test opens a tool by number and works it through labelled fields, pickers and buttons.
 * It then reads the result text, the latest toast, the clipboard or a started intent. The helpers
 * here add touch events, sensor events and result lookup on top of TestViews and the statically
 * imported test helpers. Tools that finish off the main thread are polled with waitFor until their
 * source line appears, after LocalServer has been started.
 */
package com.fenrinia.box;

import static com.fenrinia.box.ExtraToolsTest.*;
import static com.fenrinia.box.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;

import localserver.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreToolsTest {
    /**
     * This is the latest toast of the whole test run so far, not of one screen, so each assertion
     * on it must come right after the action that should show it.
     */
    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Types into the first field, presses the button and returns the result text below. */
    static String convert(Activity a, String text, String button) {
        // The result is read straight after the press. This helper therefore fits only tools that
        // set their result during the click; network tools poll with waitFor instead.
        type(a, "", text); press(a, button);
        return resultOf(a);
    }

    static void touch(View v, int action, float x, float y) {
        // Down time and event time share one uptime stamp. The idle after dispatch runs anything
        // the view posted before the next event arrives.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0)); idle();
    }

    static String resultOf(Activity a) {
        // The search is a pre-order walk from the decor view, so the result view must be the first
        // text-selectable TextView in the tree.
        for (View v : all(root(a))) if (v instanceof android.widget.TextView && ((android.widget.TextView) v).isTextSelectable()) return ((android.widget.TextView) v).getText().toString();
        // Failing with an AssertionError gives a readable test failure instead of a
        // NullPointerException in the caller.
        throw new AssertionError("no result view");
    }

    @Test public void textTools() {
        assertEquals("12345.67", convert(open(27), "壹万贰仟叁佰肆拾伍元陆角柒分", "转换为数字"));
        assertEquals("无法处理：请先输入内容", convert(open(27), "  ", "转换为数字"));
        assertEquals("hēi māo hé zi", convert(open(31), "黑猫盒子", "转换拼音"));
        assertEquals("总字符：5\n不含空白：4\n汉字：2\n英文单词：1\n非空行：1", convert(open(38), "你好 ok", "统计字数"));
        Activity a = open(47);
        // Lines are compared trimmed and blank lines are dropped. The five input lines "a", " a ",
        // "", "b", "a" therefore leave "a" and "b", and the toast reports 5 → 2.
        assertEquals("a\nb", convert(a, "a\n a \n\nb\na", "去除重复行"));
        assertEquals("原 5 行 → 2 行", toast());
    }

    @Test public void jsonAndBase64() {
        Activity a = open(48);
        // Surrounding spaces are ignored and the formatted output indents by two spaces per level.
        assertEquals("{\n  \"a\": [\n    1,\n    2\n  ]\n}", convert(a, " {\"a\": [1, 2]} ", "格式化"));
        assertEquals("{\"a\":[1,2]}", convert(a, " {\"a\": [1, 2]} ", "压缩"));
        // Trailing text after a complete JSON value is refused rather than ignored.
        assertTrue(convert(a, "{\"a\":1} x", "压缩").startsWith("无法处理："));
        // 102 nested arrays exceed the depth the tool accepts, so it reports the nesting error
        // instead of parsing.
        assertEquals("无法处理：嵌套层数过多", convert(a, "[".repeat(102) + "]".repeat(102), "压缩"));
        a = open(49);
        assertEquals("6buR54yrIGJveA==", convert(a, "黑猫 box", "编码为Base64"));
        // The embedded newline is skipped when decoding.
        assertEquals("黑猫 box", convert(a, "6buR54yr\nIGJveA==", "解码为文字"));
        // A five-character input cannot be standard Base64, whose length is a multiple of four.
        assertEquals("无法处理：不是有效的标准Base64文本", convert(a, "6buR5", "解码为文字"));
        // Well-formed Base64 can still fail the conversion to text; only the error prefix is
        // checked.
        assertTrue(convert(a, "/w==", "解码为文字").startsWith("无法处理："));
    }

    @Test public void poemCoupletAndSymbols() {
        Activity a = open(28);
        String[] lines = convert(a, "黑猫", "生成藏头诗").split("\n");
        assertTrue(lines[0].startsWith("黑") && lines[0].endsWith("，") && lines[1].startsWith("猫") && lines[1].endsWith("。"));
        // The return value is not needed because Latin input is refused with a toast.
        convert(a, "cat", "生成藏头诗");
        assertEquals("请输入2～8个汉字", toast());
        a = open(29);
        pick(a, 0, 3); press(a, "生成对联");
        // The couplet has two seven-character lines and a four-character banner.
        assertTrue(resultOf(a).matches("上联：.{7}\n下联：.{7}\n横批：.{4}"));
        a = open(30);
        pick(a, 0, 1); press(a, "➤");
        assertEquals("➤", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals("已复制", toast());
    }

    @Test public void numberTools() {
        Activity a = open(40);
        type(a, "身高", "170"); type(a, "体重", "65"); press(a, "计算BMI");
        // 65 / 1.70² = 65 / 2.89 ≈ 22.49.
        assertEquals("BMI：22.49\n成人参考：常用正常范围", resultOf(a));
        type(a, "身高", "300"); press(a, "计算BMI");
        assertEquals("请检查身高和体重", toast());
        a = open(41);
        // The default bases read decimal and write hexadecimal, so 255 becomes FF.
        assertEquals("FF", convert(a, "255", "转换"));
        type(a, "待转换", "ff"); type(a, "原进制", "16"); type(a, "目标进制", "2"); press(a, "转换");
        assertEquals("11111111", resultOf(a));
        // The target base 37 is outside the accepted range, so a toast is shown instead of a
        // result.
        type(a, "目标进制", "37"); press(a, "转换");
        assertEquals("请检查数字格式和进制范围", toast());
        a = open(42);
        type(a, "数值 A", "1"); type(a, "数值 B", "4"); press(a, "计算");
        assertEquals("25%", resultOf(a));
        pick(a, 0, 2); type(a, "数值 A", "50"); type(a, "数值 B", "-20"); press(a, "计算");
        // In the third mode, inputs 50 and -20 give 40.
        assertEquals("40", resultOf(a));
        pick(a, 0, 0); type(a, "数值 B", "0"); press(a, "计算");
        assertEquals("请检查数值，分母不能为零", toast());
    }

    @Test public void passwordTimestampColour() {
        Activity a = open(39);
        // Every character-class box is unchecked except 数字, so only digits can appear.
        for (View v : all(root(a))) if (v instanceof CheckBox) ((CheckBox) v).setChecked(((CheckBox) v).getText().equals("数字"));
        type(a, "长度", "12"); press(a, "生成密码");
        assertTrue(resultOf(a).matches("[0-9]{12}"));
        type(a, "长度", "7"); press(a, "生成密码");
        assertEquals("长度需为8～64，至少勾选一种字符", toast());
        a = open(43);
        String stamp = convert(a, "2024-01-02 03:04:05", "日期 → 时间戳");
        // The pattern allows any stamp from 1704100000 to 1704199999 seconds, so the local time
        // zone of the run does not matter. The next line checks the round trip.
        assertTrue(stamp.matches("17041[0-9]{5}"));
        assertEquals("2024-01-02 03:04:05", convert(a, stamp, "时间戳 → 日期"));
        // Month 13 is rejected rather than rolled into the next year.
        convert(a, "2024-13-01 00:00:00", "日期 → 时间戳");
        assertEquals("日期格式应为 yyyy-MM-dd HH:mm:ss", toast());
        a = open(44);
        // The hex pairs map 0x20 → 32, 0xad → 173 and 0x91 → 145.
        type(a, "HEX", "#20ad91"); press(a, "HEX → RGB");
        assertEquals("RGB(32,173,145)", resultOf(a));
        // A full-width comma and a plain space both separate components: 255, 0, 128 → #FF0080.
        type(a, "RGB", "255，0 128"); press(a, "RGB → HEX");
        assertEquals("#FF0080", resultOf(a));
        type(a, "RGB", "256,0,0"); press(a, "RGB → HEX");
        assertEquals("RGB各分量需为0～255整数", toast());
    }

    @Test public void worldClockAndAge() {
        Activity a = open(45);
        // The zone label may appear as CST or as GMT+08:00 depending on the zone names available,
        // so both are accepted.
        assertTrue(resultOf(a).matches("(?s)北京\n\\d\\d-\\d\\d  \\d\\d:\\d\\d:\\d\\d  (CST|GMT\\+08:00).*悉尼.*"));
        a = open(46);
        click(root(a), "出生日期");
        DatePickerDialog d = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        // DatePicker months are zero-based, so 1 means February and the chosen day is the leap day
        // 2000-02-29.
        d.updateDate(2000, 1, 29); d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick(); idle();
        assertNotNull(find(root(a), "出生日期：2000-02-29"));
        press(a, "计算年龄");
        // The expected age is computed from today with java.time, so the assertion holds on any
        // run date.
        java.time.Period p = java.time.Period.between(LocalDate.of(2000, 2, 29), LocalDate.now());
        assertTrue(resultOf(a).startsWith(p.getYears() + " 周岁\n" + p.getYears() + " 年 " + p.getMonths() + " 个月 " + p.getDays() + " 天\n共 "));
    }

    @Test public void drawAndSavePng() throws Exception {
        Activity a = open(26);
        View canvas = all(root(a)).stream().filter(v -> v instanceof MoreToolsActivity.Drawing).findFirst().get();
        // Two horizontal strokes are drawn from x 20 to 100, at y 20 and y 60. The undo that
        // follows removes the one at y 60.
        for (int y : new int[] {20, 60}) { touch(canvas, MotionEvent.ACTION_DOWN, 20, y); touch(canvas, MotionEvent.ACTION_MOVE, 100, y); touch(canvas, MotionEvent.ACTION_UP, 100, y); }
        press(a, "撤销上一笔");
        press(a, "保存PNG");
        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        Uri uri = Uri.parse("content://documents/drawing.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The output stream must be registered before the result is delivered, so the PNG write
        // lands in the buffer.
        shadowOf(a.getContentResolver()).registerOutputStream(uri, png);
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("已保存PNG", toast());
        Bitmap saved = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        // Pixel (60, 20) lies on the kept first stroke; (60, 60) lies where the undone stroke was
        // and is white.
        assertEquals(Ui.PURPLE, saved.getPixel(60, 20));
        assertEquals(0xffffffff, saved.getPixel(60, 60));
    }

    @Test public void rulerCalibrationIsKept() {
        Activity a = open(32);
        SeekBar bar = (SeekBar) all(root(a)).stream().filter(v -> v instanceof SeekBar).findFirst().get();
        // Pressing a quarter of the way along the bar moves the calibration away from 1.00×.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 4f, 5); touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 4f, 5);
        String label = shown(a, "校准比例");
        assertNotEquals("校准比例：1.00×", label);
        // A freshly opened ruler shows the same label, so the calibration is stored rather than
        // held in the screen.
        assertEquals(label, shown(open(32), "校准比例"));
    }

    /**
     * Sensors must be registered before a tool opens, for the tool to find them; opening 34 first
     * below shows the missing-sensor text.
     */
    static Sensor sensor(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(s);
        return s;
    }

    /**
     * Events go to every listener registered on the shadow SensorManager, with a fixed timestamp
     * of 1.
     */
    static void send(Sensor s, float... values) {
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(values).setTimestamp(1).build());
    }

    /** Draws the meter into a bitmap and returns where its bubble's colour lies from the centre: {dx, dy}. */
    static float[] bubble(View meter) {
        Bitmap drawn = Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888);
        meter.draw(new android.graphics.Canvas(drawn));
        float sumX = 0, sumY = 0; int count = 0;
        // Only exact Ui.PURPLE pixels count, so anti-aliased edges are left out. The mean of their
        // positions is taken as the bubble centre.
        for (int y = 0; y < drawn.getHeight(); y++) for (int x = 0; x < drawn.getWidth(); x++) if (drawn.getPixel(x, y) == Ui.PURPLE) { sumX += x; sumY += y; count++; }
        assertTrue(count > 0);
        return new float[] {sumX / count - drawn.getWidth() / 2f, sumY / count - drawn.getHeight() / 2f};
    }

    @Test public void levelAndCompassReadTheSensors() {
        assertNotNull(find(root(open(34)), "设备缺少所需传感器，无法测量。"));
        Sensor g = sensor(Sensor.TYPE_ACCELEROMETER);
        Activity a = open(33);
        View meter = ((MoreToolsActivity) a).meter;
        // atan(1.7 / 9.66) ≈ 10°. Gravity along y lifts the top, and the bubble moves up by more
        // than 10 px.
        send(g, 0, 1.7f, 9.66f);
        float[] topRaised = bubble(meter);
        assertTrue(topRaised[1] < -10 && Math.abs(topRaised[0]) < 1);
        send(g, 1.7f, 0, 9.66f);
        assertEquals("横向：+10.0°    纵向：+0.0°", resultOf(a));
        float[] rightRaised = bubble(meter);
        assertTrue(rightRaised[0] > 10 && Math.abs(rightRaised[1]) < 1);
        // After the zero point is set, the same reading gives 0° and the custom-zero note.
        click(root(a), "设当前为零点");
        send(g, 1.7f, 0, 9.66f);
        assertEquals("横向：+0.0°    纵向：+0.0°\n已使用自定义零点", resultOf(a));
        Sensor m = sensor(Sensor.TYPE_MAGNETIC_FIELD);
        a = open(34);
        // With the device flat and the field along +y the heading is 0°; with the field along +x
        // below, it is 270°.
        send(g, 0, 0, 9.8f); send(m, 0, 30, -40);
        assertEquals("北  0°\n磁北方向", resultOf(a));
        send(m, 30, 0, -40);
        assertEquals("西  270°\n磁北方向", resultOf(a));
    }

    @Test public void onlineTranslateFuelAndIp() {
        LocalServer.start();
        Activity a = open(25);
        type(a, "", "黑猫 游戏 工具"); pick(a, 0, 1); press(a, "开始翻译");
        waitFor(() -> resultOf(a).contains("来源"));
        assertEquals("black cat game tool\n\n来源：60s API 翻译服务", resultOf(a));
        Activity f = open(35);
        pick(f, 0, 1); press(f, "查询");
        waitFor(() -> resultOf(f).contains("来源"));
        assertTrue(resultOf(f).startsWith("北京 · 参考油价\n\n92#：7.31 元/升\n95#：7.78 元/升"));
        Activity ip = open(36);
        type(ip, "输入IP", "8.8.8.8"); press(ip, "查询");
        waitFor(() -> resultOf(ip).contains("来源"));
        assertTrue(resultOf(ip).startsWith("IP：8.8.8.8\n地区：United States California Mountain View\n运营商：Google\n时区：America/Los_Angeles"));
        // An empty field queries the device's own address, which the local server reports as
        // loopback.
        type(ip, "输入IP", ""); press(ip, "查询");
        waitFor(() -> resultOf(ip).contains("来源"));
        assertTrue(resultOf(ip).startsWith("IP：127.0.0.1\n地区：Local Loopback This device"));
        // An invalid address is refused before any request, so the toast can be checked without
        // waiting.
        type(ip, "输入IP", "1.2.3"); press(ip, "查询");
        assertEquals("请输入有效IPv4或IPv6地址", toast());
    }

    @Test public void phoneNumberFromTheLocalTables() {
        Activity a = open(37);
        type(a, "", "13800138000"); press(a, "查询");
        waitFor(() -> resultOf(a).contains("来源"));
        assertTrue(resultOf(a).startsWith("号码：13800138000\n归属：北京市\n初始运营商：中国移动"));
        type(a, "", "12345"); press(a, "查询");
        assertEquals("请输入大陆11位手机号码", toast());
    }

    @Test public void infoOpensTheGuideAndAnUnknownToolCloses() {
        ScreenActivity a = (ScreenActivity) open(30);
        // The last child of the header is the info button, which starts the guide with an article
        // extra.
        a.header.getChildAt(a.header.getChildCount() - 1).performClick();
        assertEquals(34, shadowOf(a).getNextStartedActivity().getIntExtra("article", -1));
        // An unknown tool number makes the screen finish itself while it is created.
        assertTrue(open(50).isFinishing());
    }
}
