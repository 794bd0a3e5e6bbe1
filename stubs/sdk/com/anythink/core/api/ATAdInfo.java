// Stand-in for the Taku/AnyThink ad SDK (not available here): what a shown or clicked ad reports.
package com.anythink.core.api;

public class ATAdInfo {
    /** The stand-in has no ad networks behind it. */
    public int getNetworkFirmId() { return 0; }
}
