// Stand-in for the Taku/AnyThink ad SDK (not available here): the container a native ad is shown in.
package com.anythink.nativead.api;

import android.content.Context;
import android.widget.FrameLayout;

public class ATNativeAdView extends FrameLayout {
    public ATNativeAdView(Context context) { super(context); }
}
