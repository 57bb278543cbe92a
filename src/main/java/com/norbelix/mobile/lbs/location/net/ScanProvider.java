/*
 * Base for a scanner that feeds a ScanResultCache. start and stop call the subclass hooks once per
 * state change. forceUpdate throttles calls to updateScanResult. Subclasses report arrivals
 * through onScanResultReceived, which sets the time that the throttle and isScanFresh compare
 * against. All times use the elapsedRealtime clock.
 */
package com.norbelix.mobile.lbs.location.net;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.norbelix.mobile.lbs.util.QHUtil;

import java.util.List;

abstract class ScanProvider {
	protected Context context;
	protected ScanResultCache cache = null;
	private boolean start = false;
	private long lastUpdateTime = 0;

	protected long lastScanTime = 0L;

	public final List<ScanEntry> getResults(long timestamp) {
		if (null == cache) {
			return null;
		}
		return cache.getResults(timestamp);
	}

	/**
	 * 指定时间间隔内的扫描数据是否可信
	 * 
	 * @param interval 有效间隔
	 * @return 在指定间隔内是否有扫描数据更新
	 */
	public boolean isScanFresh(long interval) {
		long time = SystemClock.elapsedRealtime();
		// Example: last scan at 10000 ms, now 14000 ms and interval 5000 give true.
		if (time - lastScanTime <= interval) {
			return true;
		}
		return false;
	}

	/**
	 * 接收到扫描数据的时间
	 * 
	 * @param receiveTime
	 */
	protected final void onScanResultReceived(long receiveTime, int source) {
		lastScanTime = receiveTime;
		if (QHUtil.sDebug) {
			Log.d("qhLocation", "onScanResultReceived:" + source);
		}
	}

	/**
	 * 如果距离上一次扫描或强制扫描的时间太短就不进行了
	 */
	public final void forceUpdate(boolean force) {
		if (!start) {
			return;
		}

		long currentTime = SystemClock.elapsedRealtime();
		if (force) {// 主动请求
			// A forced scan runs if data arrived since the last forced run or if 20 s have passed;
			// with the last run at 100000, the last data at 90000 and now at 110000, it is
			// skipped.
			if (lastScanTime >= lastUpdateTime
					|| currentTime - lastUpdateTime >= 20000L) {
				lastUpdateTime = currentTime;
				// 上次强制扫描后已有新数据，或距离上次强制扫描已超过20s，执行强制扫描操作
			} else {
				return;
			}
		} else {// 定时扫描
			// A timed scan needs 20 s since both the last data and the last run.
			if (currentTime - lastScanTime >= 20000L
					&& currentTime - lastUpdateTime >= 20000L) {
				lastUpdateTime = currentTime;
			} else {
				return;
			}
		}

		try {
			if (QHUtil.sDebug) {
				Log.d("qhLocation", this + ", force updateScanResult");
			}
			updateScanResult(currentTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param realtime 在{@link SystemClock.elapsedRealtime}坐标系统的时间戳
	 * @return
	 */
	protected abstract boolean updateScanResult(long realtime);

	public final void start() {
		try {
			if (!start) {
				if (QHUtil.sDebug) {
					Log.d("qhLocation", this + ", start");
				}
				onStart();
				// The flag is set only after onStart returns, so a throwing onStart leaves the
				// provider stopped and start can be tried again.
				start = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stop() {
		try {
			if (start) {
				start = false;
				if (QHUtil.sDebug) {
					Log.d("qhLocation", this + ", stop");
				}
				onStop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected abstract void onStart();

	protected abstract void onStop();
}
