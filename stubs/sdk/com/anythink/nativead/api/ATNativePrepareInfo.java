// Stand-in for the Taku/AnyThink ad SDK (not available here): prepare options (none are used).
package com.anythink.nativead.api;

public class ATNativePrepareInfo {
}
