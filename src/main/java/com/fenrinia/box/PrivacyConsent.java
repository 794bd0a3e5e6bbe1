package com.fenrinia.box;

import android.content.Context;

import com.anythink.core.api.ATSDK;

/** The consent given in MainActivity's dialog, read afresh on every call. */
final class PrivacyConsent {
    private PrivacyConsent() {}

    static boolean accepted(Context c) { return c.getSharedPreferences("tool_privacy", Context.MODE_PRIVATE).getBoolean("accepted_device_policy_20261121", false); }

    /** Before Taku starts: MAC, IMEI, IMSI and Wi-Fi SSID are not to be reported, as the consent text promises. */
    static void configureAds() { ATSDK.deniedUploadDeviceInfo(ATSDK.MAC, ATSDK.IMEI, ATSDK.IMSI, ATSDK.WIFI_SSID); }
}
