// Stand-in for the Taku/AnyThink ad SDK (not available here): an ad service, so it only keeps
// what it was told, in static fields that tests may read and reset.
package com.anythink.core.api;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ATSDK {
    /** Device data that deniedUploadDeviceInfo can withhold. */
    public static final String MAC = "mac", IMEI = "imei", IMSI = "imsi", WIFI_SSID = "wifi_ssid";
    public static Context context;
    public static String appId, appKey;
    /** -1 until setPersonalizedAdStatus is called. */
    public static int personalizedAdStatus = -1;
    public static boolean started;
    /** The last list given to deniedUploadDeviceInfo, empty before. */
    public static List<String> deniedDeviceInfo = Collections.emptyList();

    private ATSDK() {}

    public static void deniedUploadDeviceInfo(String... info) {
        deniedDeviceInfo = Collections.unmodifiableList(Arrays.asList(info.clone()));
    }

    public static void setPersonalizedAdStatus(int status) { personalizedAdStatus = status; }

    public static void init(Context context, String appId, String appKey) {
        ATSDK.context = context;
        ATSDK.appId = appId;
        ATSDK.appKey = appKey;
    }

    public static void start() { started = true; }
}
