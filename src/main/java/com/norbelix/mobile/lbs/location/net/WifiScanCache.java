/*
 * Adapts the cache to Android ScanResult objects: the BSSID is the key, level is the signal, and
 * each new entry is a WifiScanEntry. Any other object gets a null key, so update ignores it.
 */
package com.norbelix.mobile.lbs.location.net;

import android.net.wifi.ScanResult;

final class WifiScanCache extends ScanResultCache {
	public WifiScanCache() {
	}

	@Override
	public final String keyOf(Object object) {
		if (object instanceof ScanResult) {
			return ((ScanResult) object).BSSID;
		}
		return null;
	}

	@Override
	public final int signalOf(Object object, Object opt) {
		if (object instanceof ScanResult) {
			return ((ScanResult) object).level;
		}
		return -1;
	}

	@Override
	public final ScanEntry createEntry(Object object, long receivedTime,
			String key, int level) {
		if (object instanceof ScanResult) {
			return new WifiScanEntry((ScanResult) object, key, receivedTime, level);
		}
		return null;
	}
}
