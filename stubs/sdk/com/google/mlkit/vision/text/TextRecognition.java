// Stand-in for ML Kit text recognition (not available here): hands the work on to Tesseract.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {}

    /**
     * Options are ignored in this stub; ML Kit picks its recognizer from them.
     */
    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) { return new TextRecognizer(); }
}
