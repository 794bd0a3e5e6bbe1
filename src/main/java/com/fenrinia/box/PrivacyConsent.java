package com.fenrinia.box;

import android.content.Context;

/** The consent given in MainActivity's dialog, read afresh on every call. */
final class PrivacyConsent {
    private PrivacyConsent() {}

    static boolean accepted(Context c) { return c.getSharedPreferences("tool_privacy", 0).getBoolean("accepted_device_policy_20261121", false); }
}
