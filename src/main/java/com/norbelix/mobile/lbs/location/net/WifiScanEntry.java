/*
 * Entry for one Wi-Fi access point, keyed by WifiIdUtil.formatKey and named by SSID;
 * WifiExcludeFilter is asked only when WifiIdUtil does not exclude it.
 */
package com.norbelix.mobile.lbs.location.net;

import android.net.wifi.ScanResult;

final class WifiScanEntry extends ScanEntry {
	public WifiScanEntry(ScanResult result, String key, long receivedTime,
			int level) {
		super(WifiIdUtil.formatKey(key), key, receivedTime, level);

		excluded = WifiIdUtil.isExcluded(result);
		if (!excluded) {
			excluded = WifiExcludeFilter.isExcluded(result);
		}
		name = result.SSID;
	}

	@Override
	public final String getSignalKey() {
		int signal = getSignal();
		String signalKey;
		// Appends the signal as two digits: 7 gives "07", 65 gives "65", 0 gives "00", and 100 or
		// more is capped at "99".
		if (signal <= 0) {
			signalKey = key + "00";
		} else if (signal < 10) {
			signalKey = key + '0' + signal;
		} else if (signal < 100) {
			signalKey = key + signal;
		} else {
			signalKey = key + "99";
		}
		return signalKey;
	}
}
