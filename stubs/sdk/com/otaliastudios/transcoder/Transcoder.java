// Stand-in for the Transcoder library (not available here): the entry point; the work is done by
// the ffmpeg command (see TranscoderOptions).
package com.otaliastudios.transcoder;

public final class Transcoder {
    private Transcoder() {}

    public static TranscoderOptions.Builder into(String outPath) { return new TranscoderOptions.Builder(outPath); }
}
