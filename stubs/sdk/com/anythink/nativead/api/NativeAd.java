// Stand-in for the Taku/AnyThink ad SDK (not available here): a loaded native (express) ad;
// prepare shows a blank view with the text 广告. destory() keeps the SDK's own spelling.
package com.anythink.nativead.api;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.anythink.core.api.ATAdInfo;

public class NativeAd {
    private final int heightPx;
    private ATNativeEventListener listener;
    private boolean destroyed;

    NativeAd(int heightPx) { this.heightPx = heightPx; }

    public boolean isNativeExpress() { return true; }

    public void setNativeEventListener(ATNativeEventListener listener) { this.listener = listener; }

    /** The express ad draws itself, so there is nothing to lay out here. */
    public void renderAdContainer(ATNativeAdView view, View custom) {}

    public void prepare(ATNativeAdView view, ATNativePrepareInfo info) {
        if (destroyed) return;
        view.removeAllViews();
        TextView ad = new TextView(view.getContext());
        ad.setText("广告");
        ad.setGravity(Gravity.CENTER);
        view.addView(ad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                heightPx > 0 ? heightPx : FrameLayout.LayoutParams.WRAP_CONTENT));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && listener != null) listener.onAdImpressed(view, new ATAdInfo());
        });
    }

    public void clear(ATNativeAdView view) { view.removeAllViews(); }

    public void destory() {
        destroyed = true;
        listener = null;
    }
}
