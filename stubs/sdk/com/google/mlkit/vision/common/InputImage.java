// Stand-in for ML Kit's vision input (not available here): the bitmap to read (the app passes rotation 0).
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) { this.bitmap = bitmap; }

    /**
     * Rotation is ignored in this stub, unlike ML Kit, which applies it.
     */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) { return new InputImage(bitmap); }

    /** Stand-in plumbing for the recognizer. */
    public Bitmap bitmap() { return bitmap; }
}
