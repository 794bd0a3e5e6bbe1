// Stand-in for the Taku/AnyThink ad SDK (not available here): a banner whose load always succeeds
// on the main thread, without network, and shows a blank view with the text 广告.
package com.anythink.banner.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.anythink.core.api.ATAdInfo;

import java.util.Map;

public class ATBannerView extends FrameLayout {
    private ATBannerListener listener;
    private boolean destroyed, unseen;

    public ATBannerView(Context context) { super(context); }

    /**
     * Ignored in this stub; the AnyThink SDK requests ads for this placement.
     */
    public void setPlacementId(String placementId) {}

    public void setLocalExtra(Map<String, Object> extra) {}

    public void setBannerAdListener(ATBannerListener listener) { this.listener = listener; }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            removeAllViews();
            TextView ad = new TextView(getContext());
            ad.setText("广告");
            ad.setGravity(Gravity.CENTER);
            addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            unseen = true;
            if (listener != null) listener.onBannerLoaded();
            if (isAttachedToWindow()) shown();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (unseen) post(this::shown);
    }

    // One impression per load, once the banner is on screen.
    private void shown() {
        if (!unseen || destroyed || !isAttachedToWindow()) return;
        unseen = false;
        if (listener != null) listener.onBannerShow(new ATAdInfo());
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }
}
