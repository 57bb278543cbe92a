/*
 * Tracks the device's Wi-Fi state and feeds scan results into a WifiScanCache through the
 * ScanProvider base. onStart registers one receiver for Wi-Fi state, network state and
 * scan-finished broadcasts, and onStop unregisters it, so the two calls must be paired. When a
 * scan finishes, the receiver passes the current elapsed time to onScanResultReceived, and
 * updateScanResult copies every result into the cache and prunes old entries. Connection
 * broadcasts keep the connected flag and the fingerprint of the connected network current.
 */
package com.norbelix.mobile.lbs.location.net;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.norbelix.mobile.lbs.util.QHUtil;

import java.util.List;

@SuppressLint("InlinedApi")
final class QHWifiMonitor extends ScanProvider {
	/**
	 * Becomes false when scanWifi finds Wi-Fi off and background scanning unavailable; it becomes
	 * true again after the next started scan.
	 */
	private boolean scanAvailable = true; // 用于标记扫描是否成功
    private boolean connected = true;
    /**
     * BSSID plus a two-digit signal level, or empty when no usable connection is known.
     */
    private String wifiFingerprint = "";

	private final WifiManager wifiManager;

	private final WifiStateReceiver stateReceiver;

	public QHWifiMonitor(Context context, String identity) {
		this.context = context;
		this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		this.stateReceiver = new WifiStateReceiver();
        context.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.cache = new WifiScanCache();
		if (QHUtil.sDebug) {
			cache.setTag("wifi_" + identity);
        }

		// The initial connected guess requires Wi-Fi to be enabled and a nonzero IP address; if
		// the query throws, the field keeps its default of true.
		try {
            WifiInfo info = wifiManager.getConnectionInfo();
            int ip = info == null ? 0 : info.getIpAddress();
            if (wifiManager.isWifiEnabled() && ip != 0) {
                connected = true;
            } else {
                connected = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isConnected() {
        return connected;
    }

	public final boolean isScanAvailable() {
		return scanAvailable;
	}

	@Override
    protected final void onStart() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // new Handler() binds to the calling thread's Looper, so onStart must run on a thread that
        // has one, and broadcasts are delivered there.
        context.registerReceiver(stateReceiver, filter,
                null, new Handler());
    }

    @Override
    protected final void onStop() {
        context.unregisterReceiver(stateReceiver);
    }
	
    //启动scan扫描，通过onScanResultReceived方法返回
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	protected final synchronized boolean scanWifi() {
        try {
            boolean scanAlwaysAvailable = false;
            // isScanAlwaysAvailable exists only from API 18, so older devices rely on Wi-Fi being
            // enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                scanAlwaysAvailable = wifiManager.isScanAlwaysAvailable();
            }

            // A scan is skipped only when both background scanning is unavailable and Wi-Fi is
            // off.
            if (!scanAlwaysAvailable && !wifiManager.isWifiEnabled()) {
                scanAvailable = false;
                return false;
            }
            wifiManager.startScan();
            if (QHUtil.sDebug) {
                Log.d("qhLocation", "startedScan wifi");
            }
            scanAvailable = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
	}

    /**
     * One-shot flag: only the first stale check consults the system's cached scan results.
     */
    private boolean scanPending = true;

	@Override
	public final boolean isScanFresh(long interval) {
		// On the first stale check, the newest system scan result can still count as fresh.
		// ScanResult.timestamp is in microseconds since boot, so dividing by 1000 gives
		// milliseconds. For example, a newest timestamp of 100,000,000 µs with elapsedRealtime at
		// 120,000 ms gives 20,000 ms, which is under 30 s, so no new scan is needed. With no
		// results the timestamp stays 0 and elapsed equals the uptime.
		boolean fresh = super.isScanFresh(interval);
        if (!fresh && scanPending) {
            scanPending = false;
            long scanTimestamp = 0;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                List<ScanResult> results = wifiManager.getScanResults();
                if (results != null) {
                    for (ScanResult result : results) {
                        long timestamp = result.timestamp;
                        if (timestamp > scanTimestamp) {
                            scanTimestamp = timestamp;
                        }
                    }
                }
            }
            long elapsed = (SystemClock.elapsedRealtime() - scanTimestamp / 1000);
            if (elapsed < 30000) {
                if (QHUtil.sDebug) {
                    Log.d("qhLocation", "**********skip wifi scan**********" + ",elapsed:" + elapsed);
                }
                return true;
            }
        }
		return fresh;
	}

	@Override
	protected final boolean updateScanResult(long scanTime) {
		// A null list returns false without touching the cache.
		List<ScanResult> results = wifiManager.getScanResults();
		if (results == null) {
			return false;
		}
		
		if (QHUtil.sDebug) {
			QHUtil.log(cache.getTag(), "====update scan result");
		}

		for (ScanResult result : results) {
			// Every result is stamped with the same scanTime, and pruning uses that same time.
			cache.update(result, scanTime, null);
		}

		cache.pruneExpired(scanTime);

		return true;
	}
	
	public final String getWifiFingerprint() {
		return wifiFingerprint;
	}

	// 根据当前连接的wifi生成指纹（BSSID + 两位信号强度），成功返回true
	private boolean updateConnectedWifi() {
		// Builds the fingerprint from the connected network, returning false without changing it
		// when there is no connection info or the BSSID is null or rejected by WifiIdUtil.
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null) {
			return false;
		}
		String bssid = info.getBSSID();
		if (bssid == null) {
			return false;
		}
		String mac = WifiIdUtil.formatKey(bssid);
		if (WifiIdUtil.isInvalidBssid(mac)) {
			return false;
		}
		// The level is padded to two digits: RSSI -65 gives "65", -7 gives "07", and -105 is
		// capped to "99".
		int level = Math.abs(info.getRssi());
		if (level < 10) {
			wifiFingerprint = mac + '0' + level;
		} else {
			if (level >= 100) {
				level = 99;
			}
			wifiFingerprint = mac + level;
		}
		if (QHUtil.sDebug) {
			Log.d("qhLocation", "connected wifi:" + wifiFingerprint);
		}
		return true;
	}

	public class WifiStateReceiver extends BroadcastReceiver {
        private QHWifiMonitor monitor;

        public WifiStateReceiver() {
            // Holds the enclosing monitor so onReceive can update its flags and fingerprint.
            this.monitor = QHWifiMonitor.this;
        }
		public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (!WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                    if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                                WifiManager.WIFI_STATE_DISABLED);

                        // Only the disabled state is handled here; other Wi-Fi state changes are
                        // ignored.
                        if (state == WifiManager.WIFI_STATE_DISABLED) {
                            monitor.connected = false;
                            // Because connected was just set to false, this condition always
                            // clears the fingerprint.
                            if (!(monitor.isConnected() && monitor.updateConnectedWifi())) {
                                monitor.wifiFingerprint = "";
                            }
                        }
                    } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                        NetworkInfo networkInfo = intent
                                .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        if (null != networkInfo) {
                            NetworkInfo.State state = networkInfo.getState();
                            switch (state) {
                                case CONNECTED:
                                    // On connect a scan is started and the fingerprint is rebuilt
                                    // from the connection; if that fails it is cleared.
                                    monitor.wifiManager.startScan();
                                    monitor.connected = true;
                                    if (!(monitor.isConnected() && monitor.updateConnectedWifi())) {
                                        monitor.wifiFingerprint = "";
                                    }
                                    break;
                                default:
                                    // Any other state, such as connecting or disconnected, marks
                                    // the monitor disconnected, and the condition then clears the
                                    // fingerprint.
                                    monitor.connected = false;
                                    if (!(monitor.isConnected() && monitor.updateConnectedWifi())) {
                                        monitor.wifiFingerprint = "";
                                    }
                                    break;
                            }
                        }
                    }
                } else {
                    // Scan results are stamped with the time the broadcast arrives, not with the
                    // scan's own timestamps.
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    monitor.onScanResultReceived(elapsedRealtime,
                            0);
                }

            }catch (Exception e) {
                e.printStackTrace();
            }
        }

	}
}
