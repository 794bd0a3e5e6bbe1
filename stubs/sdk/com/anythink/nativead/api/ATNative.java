// Stand-in for the Taku/AnyThink ad SDK (not available here): a native loader whose request
// always succeeds on the main thread, without network; each loaded ad is handed out once.
package com.anythink.nativead.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class ATNative {
    private final ATNativeNetworkListener listener;
    private Map<String, Object> localExtra;
    private NativeAd loaded;

    /**
     * Placement id is ignored here; the AnyThink SDK requests ads for it.
     */
    public ATNative(Context context, String placementId, ATNativeNetworkListener listener) {
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> extra) { localExtra = extra; }

    public void makeAdRequest() {
        Object height = localExtra == null ? null : localExtra.get("key_height");
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = new NativeAd(height instanceof Integer ? (Integer) height : 0);
            if (listener != null) listener.onNativeAdLoaded();
        });
    }

    /** The ad from the last request, or null when there is none or it was already taken. */
    public NativeAd getNativeAd() {
        NativeAd ad = loaded;
        loaded = null;
        return ad;
    }
}
