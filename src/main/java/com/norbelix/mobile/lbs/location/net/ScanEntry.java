/*
 * Holds one scanned item: its key, last-seen time, latest signal level, and connected and excluded
 * flags. update refreshes the times on each sighting. compareTo orders entries newest first, then
 * by higher level, for sorting.
 */
package com.norbelix.mobile.lbs.location.net;

import com.norbelix.mobile.lbs.util.QHUtil;

import java.util.Date;

abstract class ScanEntry implements Comparable {
	protected String key;
	protected String name;
	private boolean connected = false;
	// 是否排除
	protected boolean excluded = false;
	// 信号强度
	private float signal = 0;
	private Date lastUpdateDate;

	private long lastSeen;

	/**
	 * Wall-clock time of the last update, shown by toString; lastSeen keeps the caller's time
	 * instead.
	 */
	private long updatedTime;

	public ScanEntry(String key, String name, long receivedTime, int level) {
		this.key = key;
		update(receivedTime, level);
	}

	public final boolean isConnected() {
		return connected;
	}

	public final void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * 是否被排除掉的
	 * 
	 * @return
	 */
	public final boolean isExcluded() {
		return excluded;
	}

	/**
	 * Returns the magnitude of the raw level, so -70 gives 70.
	 */
	public final int getSignal() {
		return (int) Math.abs(signal);
	}

	/**
	 * 更新结点
	 * 
	 * @param receivedTime
	 * @param level
	 */
	public final void update(long receivedTime, int level) {
		this.lastSeen = receivedTime;
		this.updatedTime = java.lang.System.currentTimeMillis();

		// A level of -1 means unknown: the times are still refreshed but the previous signal is
		// kept, which stays 0 if no level was ever given.
		if (level == -1) {
			return;
		}
		this.signal = level;
	}

	public final long getLastSeen() {
		return lastSeen;
	}

	public final String getKey() {
		return key;
	}

	/**
	 * key + signal的格式
	 * 
	 * @return
	 */
	public abstract String getSignalKey();

	@Override
	public String toString() {
		if (null == lastUpdateDate) {
			lastUpdateDate = new Date(updatedTime);
		} else {
			lastUpdateDate.setTime(updatedTime);
		}
		String date = QHUtil.formatter.format(lastUpdateDate);
		return "id:" + key + ",signal:" + (int) signal + ",time:" + date + ",name:"
				+ name;
	}

	@Override
	public int compareTo(Object o) {
		int ret = 0;
		ScanEntry other = (ScanEntry) o;
		// Example with equal lastSeen: levels -50 and -70 give -1, so -50 sorts first.
		if (this.lastSeen > other.lastSeen) {
			ret = -1;
		}
		else if (this.lastSeen == other.lastSeen) {
			if (this.signal > other.signal) {
				ret = -1;
			}
			else if (this.signal < other.signal) {
				ret = 1;
			}
			else {
				ret = 0;
			}
		}
		else if (this.lastSeen < other.lastSeen) {
			ret = 1;
		}
		return ret;
	}
}
