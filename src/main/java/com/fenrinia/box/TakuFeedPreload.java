package com.fenrinia.box;

import android.content.Context;

import com.anythink.core.api.AdError;
import com.anythink.nativead.api.ATNative;
import com.anythink.nativead.api.ATNativeNetworkListener;
import com.anythink.nativead.api.NativeAd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** One native feed ad loaded ahead per placement and width, so the next feed slot shows at once. */
final class TakuFeedPreload {
    private static final Map<String, NativeAd> READY = new HashMap<>();
    private static final Set<String> LOADING = new HashSet<>();

    /** The preloaded ad for this placement and width, taken out of the store, or null. */
    static synchronized NativeAd take(String placementId, int widthPx) { return READY.remove(placementId + "@" + widthPx); }

    static synchronized void next(Context context, String placementId, int widthPx, int heightPx) {
        String key = placementId + "@" + widthPx;
        if (READY.containsKey(key) || !LOADING.add(key)) return;
        ATNative[] loader = new ATNative[1];
        loader[0] = new ATNative(context.getApplicationContext(), placementId, new ATNativeNetworkListener() {
            @Override public void onNativeAdLoaded() {
                synchronized (TakuFeedPreload.class) { LOADING.remove(key); NativeAd ad = loader[0].getNativeAd(); if (ad != null) READY.put(key, ad); }
            }
            @Override public void onNativeAdLoadFail(AdError error) {
                synchronized (TakuFeedPreload.class) { LOADING.remove(key); }
            }
        });
        Map<String, Object> local = new HashMap<>(); local.put("key_width", widthPx); local.put("key_height", heightPx);
        loader[0].setLocalExtra(local); loader[0].makeAdRequest();
    }
}
