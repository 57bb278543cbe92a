/*
 * Front end for offline positioning: one store is shared by the updater, which learns hotspot
 * positions from scans with a known fix, and the locator, which estimates a fix from scans alone.
 * Every public method is synchronized and opens the database lazily; after close the store is gone
 * and calls return early.
 */
package com.norbelix.mobile.lbs.location.offline;

import android.content.Context;
import android.os.SystemClock;

import com.norbelix.mobile.lbs.location.QHLocation;

import java.util.List;

public class OfflineLocationManager {	
	private HotspotApUpdater hotspotUpdater;
	private OfflineLocator locator;
	private HotspotApStore store;
	private Context context;
	
	public OfflineLocationManager(Context ctx) {
		context = ctx;
		
		hotspotUpdater = new HotspotApUpdater();
		locator = new OfflineLocator();
		store = new HotspotApStore();
		hotspotUpdater.store = store;
		locator.store = store;
	}

	public synchronized void close() {
		store.close(); // force close
		store = null;
	}
	
	public synchronized void setSotrePath(String dbpath){
		if(store == null) return;
		store.setDbPath(dbpath);
	}
	
    public synchronized boolean getLocation(List<String> wifi, List<String> cell, QHLocation loc) {
    	if(store == null) return false;
    	
        try {
        	store.open(context);
        	
			boolean found = locator.estimate(wifi, cell, loc);
			if(found){
				//这时是location6
				loc.setType(QHLocation.eLocation_Type_Offline);
			}
			return found;
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        // Reached only after an exception; a successful lookup returns above and leaves the
        // database open.
        store.close();
        return false;
    }

    // 为数据库缓存时间也应该控制一下比较好
    private static long lastUpdateTime = 0;
    public synchronized void update(List<String> wifi, List<String> cell, double lat, double lng) {
    	if(store == null)return;
    	// A fix at exactly 0,0 counts as no fix.
    	if(lat == 0 && lng == 0) return;
    	
    	long now = SystemClock.elapsedRealtime();
    	// The time is static, so all instances share one 25-second window on the boot clock.
    	if(now - lastUpdateTime < 25 * 1000) return;
    	lastUpdateTime = now;
    	
        try {
        	store.open(context);
        	
        	// 开个事务可以加快速度
        	store.db.beginTransaction(); 
        	
        	hotspotUpdater.updateFromScan(wifi, cell, lat, lng);
        	
        	// 提交事务
        	store.db.setTransactionSuccessful();
        	store.db.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			// Ending without setTransactionSuccessful rolls back every write from this scan;
			// closing makes the next call reopen.
			try {
				store.db.endTransaction();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			store.close();
		}
    }
}
