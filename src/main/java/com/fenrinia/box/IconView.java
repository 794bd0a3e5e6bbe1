/*
 * Draws a set of line-art icons on a 64 by 64 design grid, scaled to fit the view, and selects the
 * icon by a string kind. During onDraw the Canvas is kept in a field so that the small helpers
 * (line, rect, circle, label) draw onto it using the one shared Paint. fill, stroke and label
 * change that Paint's style and colour, so each drawing call uses whatever state the previous
 * helper left behind. In tile mode the icon sits on a rounded gradient square in the tint colour
 * and is drawn in white. tileResource separately maps a few kinds to drawable resource ids.
 */
package com.fenrinia.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.View;

public final class IconView extends View {
    /**
     * Static, so one map is shared by every IconView instance.
     */
    static final SparseArray<Bitmap> tileCache = new SparseArray<>();
    /**
     * Drives the switch in onDraw and also becomes the content description. It must be non-null,
     * because a switch on a null String throws NullPointerException. Unknown values fall through
     * to the default circled plus.
     */
    final String kind;
    final int tint;
    final boolean tile;
    /**
     * Shared by every helper, so its style, colour, shader and text settings carry over from one
     * shape to the next.
     */
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Set at the start of each onDraw. The helpers below only work while a draw is in progress;
     * before the first draw it is null.
     */
    Canvas canvas;

    public IconView(Context c, String kind, int color, boolean tile) {
        super(c);
        this.kind = kind;
        tint = color;
        this.tile = tile;
        setContentDescription(kind);
    }

    /**
     * Takes coordinates as x,y pairs: the first pair starts the path and each later pair adds a
     * straight segment, so the count must be even and at least two. With a STROKE paint the path
     * stays an open polyline; closed outlines such as the heart repeat their first point at the
     * end.
     */
    void line(float... p) {
        Path path = new Path();
        path.moveTo(p[0], p[1]);
        for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
        canvas.drawPath(path, paint);
    }

    void rect(float l, float t, float r, float b, float radius) {
        canvas.drawRoundRect(l, t, r, b, radius, radius, paint);
    }

    void circle(float x, float y, float r) { canvas.drawCircle(x, y, r, paint); }

    /**
     * Switches the shared Paint to FILL. Any later outline needs stroke() again, or it comes out
     * solid.
     */
    void fill(int color) { paint.setStyle(Paint.Style.FILL); paint.setColor(color); }

    /**
     * Round caps and joins keep the ends and corners of polylines soft at any scale.
     */
    void stroke(int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Text is drawn in white on a tile and in the tint otherwise, centred horizontally on x with y
     * as the baseline. Because it calls fill(), callers that draw lines after a label first reset
     * the style with stroke(), as cnnumber, pinyin, radix and wordcount do.
     */
    void label(String text, float x, float y, float size) {
        fill(tile ? Color.WHITE : tint);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Builds a 64-unit square coordinate space: side is the shorter edge, the square is centred,
     * then scaled by side/64. For a 200x100 view, side=100, translate is (50,0) and the scale is
     * 1.5625, so design point (64,64) lands at (150,100).
     */
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        canvas = c;
        // Everything changed below, including the extra translate in tile mode and in vip, is
        // undone by restoreToCount at the end.
        int save = c.save();
        float side = Math.min(getWidth(), getHeight());
        canvas.translate((getWidth() - side) / 2f, (getHeight() - side) / 2f);
        canvas.scale(side / 64f, side / 64f);
        int glyph = tile ? Color.WHITE : tint;
        // The tile background is a radius-18 rounded square filled with a diagonal gradient from a
        // lighter blend of the tint at (0,0) to the plain tint at (55,64), plus a faint 1-pixel
        // white inner border. The shader is cleared right away so it does not tint the glyph.
        if (tile) {
            fill(tint);
            paint.setShader(new LinearGradient(0, 0, 55, 64,
                new int[] { blend(tint), tint }, null, Shader.TileMode.CLAMP));
            rect(0, 0, 64, 64, 18); paint.setShader(null);
            stroke(0x20ffffff, 1); rect(1, 1, 63, 63, 17);
            // Shrinks the glyph to 78% and shifts it by 7, so it spans about 7 to 56.9 and sits
            // centred inside the tile with a margin.
            canvas.translate(7, 7); canvas.scale(.78f, .78f);
        }
        // Default style for every case: a 3-unit outline in the glyph colour. Cases that want
        // solid parts call fill() part-way through.
        stroke(glyph, 3);
        switch (kind) {
            case "book": line(32, 16, 18, 11, 7, 12, 7, 51, 18, 50, 32, 55, 46, 50, 57, 51, 57, 12, 46, 11, 32, 16, 32, 55); break;
            case "doc": case "note": rect(14, 10, 51, 55, 5); line(23, 9, 23, 16); line(23, 27, 44, 27); line(23, 36, 44, 36); line(23, 45, 36, 45); break;
            case "todo": rect(13, 12, 52, 55, 5); line(24, 8, 24, 18); line(41, 8, 41, 18); line(23, 38, 30, 45, 43, 31); break;
            case "poem": rect(13, 8, 51, 56, 5); line(21, 20, 43, 20); line(21, 30, 38, 30); line(21, 40, 43, 40); line(21, 49, 34, 49); circle(19, 20, 1); break;
            case "calc": rect(11, 9, 53, 55, 6); line(20, 23, 31, 23); line(25, 18, 25, 28); line(39, 23, 46, 23); line(20, 38, 29, 47); line(29, 38, 20, 47); line(38, 40, 46, 40); line(38, 46, 46, 46); break;
            case "search": circle(27, 27, 17); line(40, 40, 54, 54); break;
            case "clock": circle(32, 32, 23); line(32, 17, 32, 32, 43, 39); break;
            case "stopwatch": circle(32, 36, 22); line(26, 5, 38, 5); line(32, 5, 32, 14); line(49, 14, 54, 9); line(32, 36, 32, 23); line(32, 36, 41, 42); break;
            case "date": rect(8, 12, 56, 56, 5); line(8, 25, 56, 25); line(20, 6, 20, 18); line(44, 6, 44, 18); label("15", 32, 47, 20); break;
            // Drawn filled instead of outlined only when this is not a tile and the tint equals
            // Ui.PURPLE; the same rule applies to home and user below.
            case "grid": if (!tile && tint == Ui.PURPLE) fill(tint); rect(10, 10, 28, 28, 5); rect(36, 10, 54, 28, 5); rect(10, 36, 28, 54, 5); rect(36, 36, 54, 54, 5); break;
            case "json": line(23, 9, 17, 9, 17, 26, 11, 32, 17, 38, 17, 55, 23, 55); line(41, 9, 47, 9, 47, 26, 53, 32, 47, 38, 47, 55, 41, 55); circle(32, 24, 1); circle(32, 40, 1); break;
            case "copy": rect(13, 18, 42, 55, 4); line(23, 18, 23, 9, 53, 9, 53, 45, 44, 45); break;
            case "gear": line(10, 16, 22, 16); line(36, 16, 54, 16); circle(29, 16, 6); line(10, 32, 36, 32); line(50, 32, 54, 32); circle(43, 32, 6); line(10, 48, 15, 48); line(29, 48, 54, 48); circle(22, 48, 6); break;
            case "swap": line(11, 22, 51, 22, 41, 12); line(53, 42, 13, 42, 23, 52); break;
            case "home": if (!tile && tint == Ui.PURPLE) fill(tint); line(9, 29, 32, 10, 55, 29, 51, 29, 51, 55, 38, 55, 38, 39, 26, 39, 26, 55, 13, 55, 13, 29, 9, 29); break;
            case "user": if (!tile && tint == Ui.PURPLE) fill(tint); circle(32, 20, 11); rect(12, 38, 52, 55, 12); break;
            case "back": line(40, 10, 19, 32, 40, 54); break;
            case "flash": line(27, 9, 46, 22, 37, 36, 20, 24, 27, 9); line(23, 28, 11, 49, 19, 55, 33, 34); line(42, 9, 45, 3); line(51, 17, 58, 14); break;
            case "heart": line(32, 53, 11, 32, 10, 20, 18, 12, 27, 13, 32, 21, 37, 13, 46, 12, 54, 20, 53, 32, 32, 53); break;
            // A five-point star made from 10 vertices, alternating radius 25 (points) and 11
            // (inner corners), 36 degrees apart, starting at the top. For example, i=0 gives (32,
            // 7).
            case "star": { Path p = new Path(); for (int i = 0; i < 10; i++) { double a = Math.PI * i / 5 - Math.PI / 2; float r = i % 2 == 0 ? 25 : 11; float x = 32 + (float) Math.cos(a) * r; float y = 32 + (float) Math.sin(a) * r; if (i == 0) p.moveTo(x, y); else p.lineTo(x, y); } p.close(); c.drawPath(p, paint); break; }
            case "crown": line(9, 21, 20, 30, 32, 12, 44, 30, 55, 21, 48, 51, 16, 51, 9, 21); break;
            case "check": line(15, 32, 27, 44, 50, 19); break;
            // The bubble and tail are outlined first; switching to fill afterwards makes the three
            // dots solid.
            case "chat": rect(9, 11, 55, 45, 9); line(20, 45, 19, 56, 33, 45); fill(glyph); circle(21, 28, 2); circle(32, 28, 2); circle(43, 28, 2); break;
            case "shield": line(32, 8, 52, 17, 49, 39, 32, 56, 15, 39, 12, 17, 32, 8); line(22, 31, 29, 39, 43, 24); break;
            case "trash": line(11, 17, 53, 17); rect(17, 17, 47, 55, 4); line(25, 17, 25, 10, 39, 10, 39, 17); line(27, 27, 27, 44); line(37, 27, 37, 44); break;
            case "coin": circle(32, 32, 24); circle(32, 32, 18); label("¥", 32, 43, 29); break;
            case "gif": rect(8, 8, 52, 51, 5); line(18, 57, 58, 57, 58, 19); label("GIF", 30, 36, 18); break;
            case "family": circle(23, 20, 8); circle(45, 23, 6); rect(7, 34, 37, 55, 9); line(44, 38, 53, 38, 59, 54, 45, 54); break;
            case "chevron": line(24, 14, 41, 32, 24, 50); break;
            case "headset": c.drawArc(12, 9, 52, 53, 180, 180, false, paint); rect(9, 29, 18, 48, 4); rect(46, 29, 55, 48, 4); line(51, 47, 46, 55, 36, 55); circle(33, 55, 3); break;
            case "couplet": rect(6, 10, 20, 56, 3); rect(44, 10, 58, 56, 3); rect(24, 8, 40, 20, 3); line(13, 22, 13, 44); line(51, 22, 51, 44); break;
            case "video": rect(7, 13, 57, 51, 5); line(28, 23, 43, 32, 28, 42, 28, 23); line(17, 13, 17, 51); line(47, 13, 47, 51); break;
            case "news": rect(7, 9, 57, 55, 5); rect(14, 17, 29, 32, 2); line(36, 18, 49, 18); line(36, 26, 49, 26); line(14, 40, 49, 40); line(14, 48, 43, 48); break;
            case "share": line(22, 29, 43, 17); line(22, 35, 43, 47); circle(15, 32, 7); circle(49, 13, 7); circle(49, 51, 7); break;
            // A gear with 64 vertices: within each group of 8, steps 0, 1, 6 and 7 use radius 25
            // and steps 2 to 5 use radius 20, giving 8 teeth. The first vertex is at the top with
            // radius 25. A hub circle is added inside.
            case "gamegear": { Path p = new Path(); for (int i = 0; i < 64; i++) { double a = Math.PI * 2 * i / 64 - Math.PI / 2; float r = i % 8 < 2 || i % 8 > 5 ? 25 : 20; float x = 32 + (float) Math.cos(a) * r, y = 32 + (float) Math.sin(a) * r; if (i == 0) p.moveTo(x, y); else p.lineTo(x, y); } p.close(); c.drawPath(p, paint); circle(32, 32, 9); break; }
            // The ring is stroked, then the play triangle is filled in the glyph colour.
            case "play": circle(32, 32, 24); fill(glyph); Path triangle = new Path(); triangle.moveTo(27, 20); triangle.lineTo(44, 32); triangle.lineTo(27, 44); triangle.close(); c.drawPath(triangle, paint); break;
            case "level": rect(7, 21, 57, 43, 8); circle(32, 32, 7); line(14, 27, 14, 37); line(50, 27, 50, 37); break;
            case "password": rect(12, 26, 52, 55, 5); c.drawArc(21, 8, 43, 39, 180, 180, false, paint); circle(32, 39, 3); line(32, 42, 32, 48); break;
            case "globe": circle(32, 32, 24); c.drawOval(21, 8, 43, 56, paint); line(9, 32, 55, 32); line(14, 20, 50, 20); line(14, 44, 50, 44); break;
            case "worldclock": circle(28, 28, 20); c.drawOval(18, 8, 38, 48, paint); line(8, 28, 48, 28); circle(45, 46, 13); line(45, 38, 45, 46, 51, 49); break;
            case "dice": rect(9, 9, 55, 55, 8); circle(21, 21, 2); circle(43, 21, 2); circle(32, 32, 2); circle(21, 43, 2); circle(43, 43, 2); break;
            case "image": rect(10, 12, 54, 52, 5); circle(43, 23, 4); line(11, 45, 25, 29, 38, 43, 45, 36, 54, 46); break;
            case "clean": line(38, 9, 29, 29); line(18, 27, 44, 37, 37, 55, 12, 45, 18, 27); line(22, 40, 17, 48); line(31, 43, 27, 51); break;
            case "symbols": label("※", 23, 36, 35); label("★", 45, 53, 20); break;
            case "watermark": rect(10, 12, 54, 52, 5); circle(43, 23, 4); line(11, 45, 25, 29, 38, 43, 45, 36, 54, 46); circle(47, 48, 7); break;
            // The page is filled in the glyph colour. The fold line and the "PDF" text then use
            // the contrasting colour (the tint on a tile, white otherwise), because the text is
            // drawn with the paint colour that stroke() left set.
            case "pdf": { fill(glyph); Path p = new Path(); p.moveTo(17, 7); p.lineTo(39, 7); p.lineTo(51, 20); p.lineTo(51, 57); p.lineTo(17, 57); p.close(); c.drawPath(p, paint); stroke(tile ? tint : Color.WHITE, 2); line(39, 8, 39, 21, 51, 21); paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(15); paint.setTypeface(Typeface.DEFAULT_BOLD); c.drawText("PDF", 34, 43, paint); break; }
            case "cnnumber": label("壹", 22, 29, 23); stroke(glyph, 3); line(13, 39, 49, 39, 43, 34); label("1", 43, 56, 22); break;
            case "mortgage": line(5, 28, 32, 6, 59, 28); line(13, 25, 13, 57, 51, 57, 51, 25); label("¥", 32, 48, 24); break;
            // The three finder squares are outlined; the paint is then set to solid glyph colour
            // for the inner and scattered modules.
            case "qr": rect(10, 10, 27, 27, 2); rect(37, 10, 54, 27, 2); rect(10, 37, 27, 54, 2); paint.setStyle(Paint.Style.FILL); paint.setColor(glyph); rect(16,16,21,21,0); rect(43,16,48,21,0); rect(16,43,21,48,0); rect(37,37,43,43,0); rect(48,37,54,43,0); rect(43,43,49,49,0); rect(37,49,43,55,0); rect(49,49,55,55,0); break;
            case "info": circle(32, 32, 24); line(32, 29, 32, 46); fill(glyph); circle(32, 19, 2); break;
            case "pinyin": label("ā", 22, 30, 28); label("字", 43, 53, 23); stroke(glyph, 2); line(10, 41, 25, 41); break;
            case "radix": label("01", 22, 29, 23); label("AF", 43, 53, 20); stroke(glyph, 2); line(12, 38, 35, 38, 31, 34); break;
            case "compass": circle(32, 32, 24); line(40, 17, 36, 36, 18, 46, 26, 27, 40, 17); break;
            case "discover": circle(32, 32, 23); line(42, 21, 36, 37, 21, 43, 27, 27, 42, 21); break;
            case "translate": rect(8, 10, 42, 42, 6); rect(24, 25, 57, 56, 6); label("文", 25, 33, 19); label("A", 42, 48, 19); break;
            case "wordcount": label("Aa", 31, 29, 23); stroke(glyph, 3); line(12, 38, 51, 38); line(12, 48, 38, 48); label("3", 49, 56, 18); break;
            case "fuel": rect(12, 12, 39, 54, 3); rect(17, 17, 34, 30, 2); line(39, 23, 49, 23, 54, 29, 54, 47, 48, 47, 48, 34, 43, 34); line(9, 55, 43, 55); break;
            // Ticks at y = 16, 24, 32, 40 and 48. Those that are multiples of 16 reach x=31 and
            // the others stop at x=24.
            case "ruler": rect(12, 8, 52, 56, 4); for (int i = 16; i < 54; i += 8) line(13, i, i % 16 == 0 ? 31 : 24, i); break;
            case "timestamp": circle(25, 28, 18); line(25, 17, 25, 28, 35, 34); rect(31, 40, 58, 57, 3); label("ms", 44, 52, 12); break;
            case "draw": line(13, 48, 18, 36, 43, 11, 53, 21, 28, 46, 13, 48); line(37, 17, 47, 27); line(12, 55, 53, 55); break;
            case "ledger": rect(12, 7, 52, 57, 6); line(21, 20, 43, 20); line(21, 31, 43, 31); line(21, 43, 34, 43); break;
            case "phone": rect(17,7,47,57,6); line(26,13,38,13); circle(32,50,2); line(24,27,29,33,40,22); break;
            case "ocr": line(11,23,11,12,22,12); line(42,12,53,12,53,23); line(11,41,11,52,22,52); line(42,52,53,52,53,41); label("OCR", 32, 38, 17); break;
            case "base64": rect(8, 10, 56, 54, 6); label("64", 32, 40, 28); break;
            case "age": rect(9, 15, 55, 55, 5); line(9, 25, 55, 25); line(20, 8, 20, 20); line(44, 8, 44, 20); label("岁", 32, 47, 20); break;
            case "bmi": rect(10,13,54,56,8); c.drawArc(18,19,46,43,185,170,false,paint); line(32,33,40,25); line(23,47,41,47); break;
            case "ip": circle(32,32,24); c.drawOval(21,8,43,56,paint); line(9,26,55,26); line(10,39,54,39); label("IP", 32, 38, 16); break;
            case "speed": c.drawArc(9,10,55,56,135,270,false,paint); line(32,36,45,23); circle(32,36,3); line(15,35,18,35); line(32,15,32,18); break;
            case "random": line(8,16,17,16,46,48,57,48); line(48,40,57,48,48,56); line(8,48,17,48,27,37); line(37,26,46,16,57,16); line(48,8,57,16,48,24); break;
            case "target": circle(32,32,19); line(32,5,32,17); line(32,47,32,59); line(5,32,17,32); line(47,32,59,32); break;
            case "palette": circle(32,32,23); circle(20,23,3); circle(33,16,3); circle(45,25,3); circle(22,39,3); circle(41,44,7); break;
            case "percent": circle(19,19,8); circle(45,45,8); line(15,50,49,14); break;
            case "key": circle(40,21,13); line(30,31,10,51,10,56,19,56,19,48,27,48,27,40); break;
            case "countdown": line(17,8,47,8); line(17,56,47,56); line(20,8,20,19,44,45,44,56); line(44,8,44,19,20,45,20,56); break;
            case "scoreboard": rect(5,14,59,53,5); line(32,14,32,53); line(19,9,19,19); line(45,9,45,19); label("2", 19, 43, 22); label("1", 45, 43, 22); break;
            // Uses fixed colours regardless of tint: a yellow filled triangle, the same path
            // outlined in red, then a red stroke and a solid red dot.
            case "attention": fill(0xffffc83d); Path warning=new Path(); warning.moveTo(32,6); warning.lineTo(59,55); warning.lineTo(5,55); warning.close(); c.drawPath(warning, paint); stroke(0xfff04b3f, 3); c.drawPath(warning, paint); line(32,21,32,37); fill(0xffe64639); circle(32,46,2); break;
            case "dedupe": line(11,15,46,15); line(11,25,46,25); line(11,35,30,35); line(12,48,22,48,18,44); line(38,45,44,51,56,36); break;
            // The extra upward shift of 3 units is reverted by restoreToCount. The gem uses a
            // fixed blue fill with a white bar.
            case "vip": c.translate(0,-3); fill(0xff3296ed); Path vip=new Path(); vip.moveTo(13,10); vip.lineTo(51,10); vip.lineTo(62,27); vip.lineTo(32,60); vip.lineTo(2,27); vip.close(); c.drawPath(vip, paint); stroke(Color.WHITE, 3); line(22,23,42,23); break;
            case "camera": rect(8,19,56,53,7); line(19,19,24,10,40,10,45,19); circle(32,35,10); break;
            default: circle(32, 32, 21); line(20, 32, 44, 32); line(32, 20, 32, 44); break;
        }
        c.restoreToCount(save);
    }

    /**
     * Averages each channel with a light target (220, 220, 255) using integer division. The result
     * is opaque, because Color.rgb sets full alpha. Example: red (255,0,0) becomes (237,110,127).
     */
    int blend(int color) {
        return Color.rgb((Color.red(color) + 220) / 2, (Color.green(color) + 220) / 2, (Color.blue(color) + 255) / 2);
    }

    /**
     * Returns 0 for any kind without a dedicated drawable, so callers can use 0 to mean there is
     * no resource for that kind.
     */
    static int tileResource(String kind) {
        switch (kind) {
            case "calc": return R.drawable.tile_calc;
            case "speed": return R.drawable.tile_speed;
            case "todo": return R.drawable.tile_todo;
            case "swap": return R.drawable.tile_swap;
            case "note": return R.drawable.tile_note;
            case "flash": return R.drawable.tile_flash;
            case "clean": return R.drawable.tile_clean;
            case "image": return R.drawable.tile_image;
            case "pdf": return R.drawable.tile_pdf;
            case "watermark": return R.drawable.tile_watermark;
            case "ocr": return R.drawable.tile_ocr;
            case "qr": return R.drawable.tile_qr;
            default: return 0;
        }
    }
}
