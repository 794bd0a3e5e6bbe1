// Stand-in for the Transcoder library (not available here): callbacks, always on the main thread.
package com.otaliastudios.transcoder;

public interface TranscoderListener {
    void onTranscodeProgress(double progress);
    void onTranscodeCompleted(int successCode);
    void onTranscodeCanceled();
    void onTranscodeFailed(Throwable exception);
}
