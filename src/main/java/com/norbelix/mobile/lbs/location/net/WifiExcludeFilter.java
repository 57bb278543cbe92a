/*
 * Decides by SSID alone whether a scan result is left out. A null SSID is never excluded, and both
 * checks are case-sensitive, so "iphone" passes.
 */
package com.norbelix.mobile.lbs.location.net;

import android.net.wifi.ScanResult;

/**
 * Leaves out networks by name: those whose owners opted out of location use ("_nomap") and phone
 * hotspots, which move with their owners.
 */
final class WifiExcludeFilter {
	private static final String[] MOBILE_PREFIXES = {"AndroidAP", "Android_", "iPhone"};

	static boolean isExcluded(ScanResult result) {
		String ssid = result.SSID;
		if (ssid == null) {
			return false;
		}
		if (ssid.endsWith("_nomap")) {
			return true;
		}
		for (String prefix : MOBILE_PREFIXES) {
			if (ssid.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
