/*
 * Keeps scanned entries by key and builds a sorted, capped list of the recent ones. update adds or
 * refreshes an entry through the subclass hooks keyOf, signalOf and createEntry, and marks the
 * list dirty. pruneExpired drops entries unseen for 30 s and records the reference time.
 * getResults rebuilds the list from entries seen within 3 s of that time, so pruneExpired should
 * run first, on the same clock as the received times.
 */
package com.norbelix.mobile.lbs.location.net;

import com.norbelix.mobile.lbs.util.QHUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

abstract class ScanResultCache {
	// 最多结果缓存个数
	private static int maxResults = 25;

	/**
	 * key:id, value:info
	 */
	protected HashMap<String, ScanEntry> entries;
	/**
	 * TAG
	 */
	private String tag = "qhLocation";
	/**
	 * 是否需要重新计算一下结果
	 */
	private boolean dirty = false;
	/**
	 * 缓存结果
	 */
	private List<ScanEntry> results = new ArrayList<ScanEntry>();
	/**
	 * 上次扫描的时间戳
	 */
	private long lastScanTime;

	public ScanResultCache() {
		entries = new HashMap<String, ScanEntry>();
	}

	/**
	 * Returns the same list object each time; a rebuild clears and refills it, so callers holding
	 * it see the change.
	 */
	public final synchronized List<ScanEntry> getResults(long timestamp) {
		if (dirty) {
			fillResults(results);
		}
		return results;
	}

	/**
	 * 设置TAG
	 * 
	 * @param tag
	 */
	public final void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * 获取TAG
	 * 
	 * @return
	 */
	public final String getTag() {
		return tag;
	}

	/**
	 * 计算一下结果
	 * 
	 * @param results
	 * @return
	 */
	private synchronized boolean fillResults(List<ScanEntry> results) {
		results.clear();
		if (entries.size() == 0) {
			return false;
		}
		if (QHUtil.sDebug) {
			QHUtil.log(tag, "----", false);
		}
		List<ScanEntry> list = new ArrayList<ScanEntry>();
		for (Map.Entry<String, ScanEntry> entity : entries.entrySet()) {
			ScanEntry entry = entity.getValue();
			if (!entry.isExcluded()) {
				if (entry.isConnected()) {
					if (QHUtil.sDebug) {
						QHUtil.dump(tag, "connected:" + entry, false);
					}
					continue;
				}
				// Example: reference time 50000 keeps an entry seen at 47500 (2500 ms) and drops
				// one seen at 46000 (4000 ms).
				if (this.lastScanTime - entry.getLastSeen() <= 3000L) {
					list.add(entry);
				}
			}
		}

		// 排序：时间，强度
		Collections.sort(list);

		int size = list.size();
		// After sorting, only the first 25 (maxResults) are kept.
		for (int i = 0; i < size && results.size() < maxResults; i++) {
			results.add(list.get(i));
		}

		if (QHUtil.sDebug) {
			for (int i = 0; i < results.size(); i++) {
				ScanEntry entry = results.get(i);
				QHUtil.dump(tag, "used:" + entry, false);
			}
		}

		if (results.size() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * 清除过期的数据 30秒
	 * 
	 * @param timeCurrent
	 *            java.lang.System.currentTimeMillis()或
	 *            android.os.SystemClock.elapsedRealtime()
	 */
	public final synchronized void pruneExpired(long timeCurrent) {
		this.lastScanTime = timeCurrent;
		for (Iterator<Map.Entry<String, ScanEntry>> it = entries.entrySet()
				.iterator(); it.hasNext();) {
			Map.Entry<String, ScanEntry> entity = it.next();
			ScanEntry entry = entity.getValue();
			// Removing through the iterator avoids ConcurrentModificationException; an entry seen
			// at 10000 is dropped at 40001 but kept at 40000.
			if (timeCurrent - entry.getLastSeen() > 30000L) {
				it.remove();
				if (QHUtil.sDebug) {
					QHUtil.dump(tag, "timeout discard:" + entry);
				}
			}
		}
	}

	public abstract String keyOf(Object object);

	public abstract int signalOf(Object object, Object opt);

	public abstract ScanEntry createEntry(Object object, long receivedTime,
			String key, int level);

	/**
	 * 修改或添加
	 * 
	 * @param object
	 * @param receivedTime
	 * @param opt
	 * @return 修改或添加后的结点
	 */
	public final synchronized ScanEntry update(Object object, long receivedTime,
			Object opt) {
		// A null object, or one the subclass gives no key or entry for, returns null and leaves
		// the cache unchanged.
		if (null == object) {
			return null;
		}
		String key = keyOf(object);
		if (null == key) {
			return null;
		}
		int level = signalOf(object, opt);

		ScanEntry entry = this.entries.get(key);
		if (null != entry) {
			// An existing key is refreshed in place, so duplicate sightings never add a second
			// entry.
			entry.update(receivedTime, level);
		} else {
			entry = createEntry(object, receivedTime, key, level);
			if (null == entry) {
				return null;
			}
			entries.put(key, entry);
		}
		if (QHUtil.sDebug) {
			QHUtil.dump(tag, "*    " + "update " + entry, false);
		}
		dirty = true;
		return entry;
	}
}
