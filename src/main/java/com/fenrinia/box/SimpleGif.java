/*
 * Writes a looping animated GIF89a stream. The constructor emits the header, screen size, a fixed
 * 256-entry palette and a loop extension; each frame call then appends one full-size image, and
 * close writes the trailer. Pixels are reduced to an RRRGGGBB palette index and stored as plain
 * 9-bit codes with no real compression. buffer and bits carry the partial byte between code calls
 * within one frame.
 */
package com.fenrinia.box;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/** Minimal animated GIF writer with a fixed 256-color palette. */
final class SimpleGif implements Closeable {
    final OutputStream out;
    int buffer, bits;
    boolean first = true;

    SimpleGif(OutputStream out, int width, int height) throws IOException {
        this.out = out;
        out.write("GIF89a".getBytes("US-ASCII"));
        word(width);
        word(height);
        // 0xf7 marks a global table of 2^(7+1) = 256 entries, and the background index and aspect
        // ratio are both 0.
        out.write(0xf7); out.write(0); out.write(0); // 256-color global table
        for (int color = 0; color < 256; color++) {
            // Index bits give red (3 bits), green (3 bits) and blue (2 bits), so index 0xff
            // becomes 255, 255, 255.
            out.write((color >> 5 & 7) * 255 / 7);
            out.write((color >> 2 & 7) * 255 / 7);
            out.write((color & 3) * 255 / 3);
        }
        out.write(new byte[]{0x21, (byte) 0xff, 0x0b});
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        // This 3-byte sub-block holds id 1 and loop count 0, which means repeat forever, and is
        // followed by the terminator.
        out.write(new byte[]{3, 1, 0, 0, 0});
    }

    void word(int value) throws IOException { out.write(value & 255); out.write(value >> 8 & 255); }

    void frame(Bitmap bitmap, int delay) throws IOException {
        out.write(new byte[]{0x21, (byte) 0xf9, 4, 0});
        word(delay); out.write(0); out.write(0);
        out.write(','); word(0); word(0); word(bitmap.getWidth()); word(bitmap.getHeight());
        // A minimum code size of 8 makes codes 9 bits wide, with 256 as the clear code and 257 as
        // the end code.
        out.write(0); out.write(8);
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        buffer = bits = 0;
        code(codes, 256); // clear code
        int width = bitmap.getWidth();
        int[] row = new int[width];
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int col = 0; col < width; col++) {
                int c = row[col];
                // For the opaque pixel 0xFF8040 this yields 0xe0 | 0x10 | 0x01 = 0xf1.
                int mapped = (c >> 16 & 0xe0) | (c >> 11 & 0x1c) | (c >> 6 & 3);
                // A clear code every 200 pixels keeps the decoder's table below 512 entries, so
                // codes never widen past 9 bits.
                if (count == 200) { code(codes, 256); count = 0; }
                code(codes, mapped);
                count++;
            }
        }
        code(codes, 257); // end of information
        if (bits > 0) codes.write(buffer & 255);
        byte[] payload = codes.toByteArray();
        // The data goes out in length-prefixed sub-blocks of at most 255 bytes, so 600 bytes
        // become 255, 255 and 90, followed by a zero terminator.
        for (int offset = 0; offset < payload.length; offset += 255) {
            int size = Math.min(255, payload.length - offset);
            out.write(size); out.write(payload, offset, size);
        }
        out.write(0);
    }

    void code(OutputStream data, int value) throws IOException {
        buffer |= value << bits;
        bits += 9;
        while (bits >= 8) {
            data.write(buffer & 255);
            buffer >>>= 8;
            bits -= 8;
        }
    }

    @Override public void close() throws IOException { out.write(';'); out.close(); }
}
