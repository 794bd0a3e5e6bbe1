// Stand-in for the Taku/AnyThink ad SDK (not available here): a failed load's reason.
package com.anythink.core.api;

public class AdError {
    private final String info;

    public AdError(String info) { this.info = info; }

    public String getFullErrorInfo() { return info; }
}
