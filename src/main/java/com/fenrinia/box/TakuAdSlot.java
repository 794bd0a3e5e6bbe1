/*
 * Loads and shows one banner or native feed ad, chosen by feed, only while the view is attached,
 * shown and in a visible window. Attach and visibility events are debounced into request, which
 * fetches the ad configuration on a shared worker thread. Back on the UI thread, it starts the SDK
 * once per app id and loads the ad; feed slots first try a preloaded ad from TakuFeedPreload.
 * Every request gets a generation number, and release advances it, so timeouts and SDK callbacks
 * from an older request are dropped. release also tears the ad down on hide, detach, failure,
 * timeout or banner close.
 */
package com.fenrinia.box;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.nativead.api.ATNative;
import com.anythink.nativead.api.ATNativeAdView;
import com.anythink.nativead.api.ATNativeEventListener;
import com.anythink.nativead.api.ATNativeNetworkListener;
import com.anythink.nativead.api.ATNativePrepareInfo;
import com.anythink.nativead.api.NativeAd;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** TaKu banner or native feed ad slot. */
final class TakuAdSlot extends FrameLayout {
    private static final String TAG = "";
    private final boolean feed;
    private ATBannerView banner;
    private ATNative loader;
    private NativeAd nativeAd;
    private ATNativeAdView nativeView;
    private String placementId = "";
    private boolean requesting;
    /**
     * generation is the token of the current request. adWidth and adHeight keep the last requested
     * pixel size for the banner layout and the next feed preload.
     */
    private int generation, adWidth, adHeight;
    private long startedAt;
    /**
     * A short random id that tells slot instances apart in the logs.
     */
    private final String instance = UUID.randomUUID().toString().substring(0, 8);
    /**
     * There is one static thread, so configuration fetches from all slots run one at a time.
     */
    private static final ExecutorService CONFIG_WORKER = Executors.newSingleThreadExecutor();
    /**
     * A single stored Runnable lets removeCallbacks cancel a pending request before another is
     * posted.
     */
    private final Runnable requestWhenSettled = this::request;
    /**
     * These static fields are shared by every slot in the process: the app id the SDK was last
     * started with, and the cached configuration with its fetch time.
     */
    private static String initializedAppId = "";
    private static JSONObject config;
    private static long configTime;

    TakuAdSlot(Context context, boolean feed) {
        super(context);
        this.feed = feed;
        setMinimumHeight(0);
    }

    private void scheduleRequest() {
        removeCallbacks(requestWhenSettled);
        // Wait briefly so repeated attach/visibility changes trigger one request.
        postDelayed(requestWhenSettled, 350);
    }

    private void log(String event, String detail) {
        // elapsedMs reads 0 until a request has set startedAt.
        Log.i(TAG, "event=" + event + " slot=" + getTag() + " type=" + (feed ? "feed" : "banner")
                + " instance=" + instance + " generation=" + generation + " placement=" + placementId
                + " elapsedMs=" + (startedAt == 0 ? 0 : SystemClock.elapsedRealtime() - startedAt)
                + " " + detail);
    }

    private void adEvent(int token, String event, ATAdInfo info) {
        // The token is compared only when the posted task runs. An event arriving after release is
        // therefore logged as callback_ignored, with its original name and token in the detail.
        post(() -> {
            String name = event;
            String detail;
            if (active(token)) {
                detail = info == null ? "" : "network=" + info.getNetworkFirmId();
            } else {
                detail = "event=" + name + " ticket=" + token;
                name = "callback_ignored";
            }
            log(name, detail);
        });
    }

    private static synchronized JSONObject configuration(Context context) throws Exception {
        // Refetches when nothing is cached or the cache is older than five minutes (300000 ms).
        // For example, after a fetch at minute 0, a call at minute 4 reuses the cache and a call
        // at minute 6 fetches again. Because the method is static and synchronized, concurrent
        // callers wait and then share one result.
        if (config == null || System.currentTimeMillis() - configTime > 5 * 60_000) {
            Log.i(TAG, "event=config_fetch_start url=" + ApiConfig.app("base/GetTaKuConfig"));
            JSONObject fetched = LegacyApi.call(context, "base/GetTaKuConfig",
                    LegacyApi.args()).getJSONObject("data");
            if (fetched.optString("").isEmpty() || fetched.optString("taKuAppKey").isEmpty()) {
                // Incomplete data throws before config is replaced, and the exception reaches the
                // catch in request, which fails that load.
                throw new IllegalStateException("Taku 应用配置不完整");
            }
            Log.i(TAG, "event=config_fetch_success appId=" + fetched.optString("")
                    + " appKeyPresent=" + !fetched.optString("taKuAppKey").isEmpty()
                    + " banner=" + fetched.optString("taKuBannerCode")
                    + " feed=" + fetched.optString("taKuFeedCode"));
            config = fetched;
            configTime = System.currentTimeMillis();
        }
        Log.d(TAG, "event=config_ready ageMs=" + (System.currentTimeMillis() - configTime));
        return config;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onVisibilityChanged ignores events that arrive before attach, so the first request is
        // scheduled here.
        scheduleRequest();
    }

    @Override
    protected void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        if (!isAttachedToWindow()) return;
        // Only displayed slots may spend impressions or HTTP requests.
        if (isShown()) scheduleRequest();
        else release();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // A hidden window releases the ad, and becoming visible again only reschedules while the
        // slot is attached.
        if (visibility != View.VISIBLE) release();
        else if (isAttachedToWindow()) scheduleRequest();
    }

    // Callbacks can race with detach/re-attach while the config request is in
    // flight. A callback counts only for the current generation of a slot that
    // is attached, shown and in a visible window.
    private boolean active(int token) { return token == generation
            && isAttachedToWindow() && isShown() && getWindowVisibility() == View.VISIBLE; }
    private void request() {
        // Returns early while a load is running, while an ad is already held, or when the slot
        // cannot be seen, so duplicate triggers never start a second load.
        if (requesting || banner != null || nativeAd != null
                || !isAttachedToWindow() || !isShown() || getWindowVisibility() != View.VISIBLE) return;
        // Do not contact Taku before in-app consent, but never cache its absence.
        if (!PrivacyConsent.accepted(getContext())) return;
        requesting = true;
        startedAt = SystemClock.elapsedRealtime();
        // Incrementing generation here invalidates any callback still pending from an earlier
        // request.
        int token = ++generation;
        log("load_start", "");
        postDelayed(() -> {
            // The timeout fails the slot only if this request is still current and unfinished. A
            // banner that loaded at 5 s has already cleared requesting, and a released slot has a
            // newer generation.
            if (active(token) && requesting) fail(token, "广告加载超时");
        }, 30_000);
        CONFIG_WORKER.execute(() -> {
            try {
                // This runs on CONFIG_WORKER. The result is posted back so that load and all view
                // changes happen on the UI thread, after the token is checked again.
                JSONObject data = configuration(getContext());
                post(() -> {
                    if (!active(token)) { log("callback_ignored", "ticket=" + token); return; }
                    // RuntimeException and LinkageError from SDK calls become a failed load and a
                    // release, instead of escaping the posted task.
                    try { load(data, token); } catch (RuntimeException | LinkageError error) { fail(token, error.toString()); }
                });
            } catch (Exception error) {
                post(() -> fail(token, error.getMessage()));
            }
        });
    }

    private void load(JSONObject data, int token) {
        String appId = data.optString("");
        String appKey = data.optString("taKuAppKey");
        // feed selects which placement code is read, and a blank code fails the load before any
        // SDK call.
        String unit = data.optString(feed ? "taKuFeedCode" : "taKuBannerCode").trim();
        if (unit.isEmpty()) {
            fail(token, "");
            return;
        }
        placementId = unit;

        // The SDK is initialized only when the app id differs from the one last started, so later
        // slots with the same id reuse it. Consent and personalization settings are applied just
        // before init.
        if (!appId.equals(initializedAppId)) {
            log("sdk_init_start", "appId=" + appId);
            PrivacyConsent.configureAds();
            ATSDK.setPersonalizedAdStatus(2);
            ATSDK.init(getContext().getApplicationContext(), appId, appKey);
            ATSDK.start();
            initializedAppId = appId;
            log("sdk_start_called", "appId=" + appId);
        } else {
            log("sdk_reused", "appId=" + appId);
        }

        // getWidth is 0 before layout, so the display width is used instead. Banners use a 320:50
        // ratio and feeds use 0.65 of the width, so at 1080 px the heights are round(168.75) = 169
        // and 702.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = Math.round(feed ? width * 0.65f : width * 50f / 320f);
        HashMap<String, Object> local = new HashMap<>();
        local.put("key_width", width);
        local.put("key_height", height);
        Log.i(TAG, "request " + getTag() + " placement=" + unit
                + " generation=" + token + " sizePx=" + width + "" + height);
        adWidth = width;
        adHeight = height;

        if (feed) {
            // A preloaded ad that matches this unit and width is rendered at once, with no network
            // request.
            nativeAd = TakuFeedPreload.take(unit, width);
            if (nativeAd != null) {
                log("load_success", "source=preload");
                renderNative(token);
                return;
            }
            loader = new ATNative(getContext(), unit, new ATNativeNetworkListener() {
                @Override public void onNativeAdLoaded() {
                    post(() -> {
                        // Load callbacks post back and recheck the token, so a load that finishes
                        // after release is only logged.
                        if (!active(token)) { log("callback_ignored", "ticket=" + token); return; }
                        try { log("load_success", ""); renderNative(token); }
                        catch (RuntimeException | LinkageError error) { fail(token, error.toString()); }
                    });
                }
                @Override public void onNativeAdLoadFail(AdError error) {
                    post(() -> fail(token, error == null ? "" : error.getFullErrorInfo()));
                }
            });
            loader.setLocalExtra(local);
            long started = SystemClock.elapsedRealtime();
            loader.makeAdRequest();
            log("sdk_request_return", "callMs=" + (SystemClock.elapsedRealtime() - started));
        } else {
            banner = new ATBannerView(getContext());
            banner.setPlacementId(unit);
            banner.setLocalExtra(local);
            banner.setBannerAdListener(new ATBannerListener() {
                @Override public void onBannerLoaded() {
                    post(() -> {
                        if (!active(token)) return;
                        requesting = false;
                        log("load_success", "");
                        // The parent check adds the banner only once, even when the SDK reports a
                        // load again.
                        if (banner != null && banner.getParent() == null) {
                            addView(banner, new FrameLayout.LayoutParams(
                                    LayoutParams.MATCH_PARENT, adHeight));
                            log("preload_attached", "");
                        }
                    });
                }
                @Override public void onBannerFailed(AdError error) {
                    post(() -> fail(token, error == null ? "" : error.getFullErrorInfo()));
                }
                @Override public void onBannerClicked(ATAdInfo info) { adEvent(token, "click", info); }
                @Override public void onBannerShow(ATAdInfo info) { adEvent(token, "impression", info); }
                @Override public void onBannerClose(ATAdInfo info) {
                    // Closing releases the slot. A new ad is requested only after a later attach
                    // or visibility change schedules one.
                    post(() -> { if (active(token)) { log("close", ""); release(); } });
                }
                @Override public void onBannerAutoRefreshFail(AdError error) {
                    post(() -> { if (active(token)) log("auto_refresh_failed", error == null ? "" : error.getFullErrorInfo()); });
                }
                @Override public void onBannerAutoRefreshed(ATAdInfo info) { adEvent(token, "auto_refresh_success", info); }
            });
            log("preload_start", "scope=current_page");
            long started = SystemClock.elapsedRealtime();
            banner.loadAd();
            log("sdk_request_return", "callMs=" + (SystemClock.elapsedRealtime() - started));
        }
    }

    private void renderNative(int token) {
        // On the preload path nativeAd is already set; otherwise the result is taken from the
        // loader, and no fill fails the slot.
        if (nativeAd == null) nativeAd = loader.getNativeAd();
        if (nativeAd == null) { fail(token, "信息流暂无填充"); return; }
        // Only express native ads are accepted, and any other kind fails the slot.
        if (!nativeAd.isNativeExpress()) { fail(token, ""); return; }
        nativeAd.setNativeEventListener(new ATNativeEventListener() {
            @Override public void onAdImpressed(ATNativeAdView view, ATAdInfo info) { adEvent(token, "impression", info); }
            @Override public void onAdClicked(ATNativeAdView view, ATAdInfo info) { adEvent(token, "click", info); }
            @Override public void onAdVideoStart(ATNativeAdView view) { adEvent(token, "video_start", null); }
            @Override public void onAdVideoEnd(ATNativeAdView view) { adEvent(token, "video_end", null); }
            @Override public void onAdVideoProgress(ATNativeAdView view, int progress) { }
        });
        log("render_start", "");
        nativeView = new ATNativeAdView(getContext());
        addView(nativeView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        nativeAd.renderAdContainer(nativeView, null);
        nativeAd.prepare(nativeView, new ATNativePrepareInfo());
        // requesting is cleared only after rendering. From then on the held nativeAd keeps request
        // from starting another load.
        requesting = false;
        log("render_prepared", "");
        // Preload the next feed ad for this placement.
        TakuFeedPreload.next(getContext(), placementId, adWidth, adHeight);
    }

    private void fail(int token, String message) {
        // Stale tokens are ignored, so a late failure cannot tear down a newer ad.
        if (token != generation) return;
        Log.w(TAG, "event=load_failed slot=" + getTag() + " instance=" + instance
                + " generation=" + token + " placement=" + placementId
                + " elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt)
                + " reason=" + message);
        // release advances generation, so any further callbacks for this token are dropped.
        release();
    }

    private void release() {
        // Cancels any debounced request first. Advancing generation then invalidates in-flight
        // callbacks and the timeout; with nothing loaded, release only advances it.
        removeCallbacks(requestWhenSettled);
        if (requesting || banner != null || loader != null || nativeAd != null)
            log("destroy", "attached=" + isAttachedToWindow() + " shown=" + isShown());
        generation++;
        requesting = false;
        // The listener is detached before destroy so the old banner reports nothing more.
        if (banner != null) { banner.setBannerAdListener(null); banner.destroy(); banner = null; }
        if (nativeAd != null) {
            if (nativeView != null) nativeAd.clear(nativeView);
            nativeAd.destory();
            nativeAd = null;
        }
        nativeView = null;
        loader = null;
        removeAllViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the window always tears down the ad and invalidates pending callbacks.
        release();
        super.onDetachedFromWindow();
    }

}
