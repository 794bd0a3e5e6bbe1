// Stand-in for ML Kit's recognized text (not available here): the whole text only.
package com.google.mlkit.vision.text;

public class Text {
    private final String text;

    Text(String text) { this.text = text; }

    public String getText() { return text; }
}
