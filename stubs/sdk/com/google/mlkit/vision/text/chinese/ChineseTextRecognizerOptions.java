// Stand-in for ML Kit's Chinese text recognition options (not available here); the stand-in
// recognizer always reads Simplified Chinese and English.
package com.google.mlkit.vision.text.chinese;

public class ChineseTextRecognizerOptions {
    private ChineseTextRecognizerOptions() {}

    public static class Builder {
        public ChineseTextRecognizerOptions build() { return new ChineseTextRecognizerOptions(); }
    }
}
