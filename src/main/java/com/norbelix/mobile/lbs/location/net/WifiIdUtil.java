/*
 * Normalises BSSIDs into keys and rejects keys that can't name one access point. isExcluded
 * combines both, so a null BSSID or "ff:ff:ff:ff:ff:ff" is left out.
 */
package com.norbelix.mobile.lbs.location.net;

import android.net.wifi.ScanResult;

/**
 * BSSID keys as the location service reads them: twelve lowercase hex digits without separators,
 * "00:1A:2b:3C:4d:5E" giving "001a2b3c4d5e".
 */
final class WifiIdUtil {
	static String formatKey(String bssid) {
		// Only colons and hyphens are removed, so a dotted form keeps its dots and then fails the
		// twelve-digit check.
		return bssid.replace(":", "").replace("-", "").toLowerCase();
	}

	/**
	 * A key that names no single access point: not twelve hex digits, all zeros or broadcast.
	 */
	static boolean isInvalidBssid(String key) {
		return key == null || !key.matches("[0-9a-f]{12}") || key.equals("000000000000")
				|| key.equals("ffffffffffff");
	}

	static boolean isExcluded(ScanResult result) {
		return result.BSSID == null || isInvalidBssid(formatKey(result.BSSID));
	}
}
