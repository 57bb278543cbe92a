/*
 * Stores hotspot records (a wifi or cell id with its position, move and check counts, times and
 * bounding box) in the HotspotAp table of the inherited database, with an LRU cache keyed by bssid
 * in front of reads. The database must be opened first, because every method uses db directly.
 */
package com.norbelix.mobile.lbs.location.offline;

import android.content.ContentValues;
import android.database.Cursor;

import com.norbelix.mobile.lbs.util.LruCache;

final class HotspotApStore extends OfflineDatabase {
	/**
	 * Holds up to 500 records; misses are not cached, so an unknown id queries the database on
	 * every lookup.
	 */
	private LruCache cache = new LruCache(500);
	
	public HotspotApStore(){
	}
	
	public final void insertHotspotAp(HotspotAp ap) {
	    ContentValues values = new ContentValues();
	    ap.fillValues(values);
	    db.insert("HotspotAp", null, values);
	    
	    cache.put(ap.getBssid(), ap);
	}
	
    public final boolean updateHotspotAp(HotspotAp ap) {
        ContentValues values = new ContentValues();
        ap.fillValues(values);
        String[] whereArgs = {ap.getBssid()};
        // update returns the number of changed rows; 0 means no row has this bssid.
        if (db.update("HotspotAp", values, "bssid=?", whereArgs) > 0) {
        	return true;
        }
        return false;
    }
    
    public final HotspotAp getHotspotAp(String bssid) {
    	// Returns the cached object itself, so a caller's changes to it show in later lookups even
    	// before they are written.
    	HotspotAp ap = (HotspotAp)cache.get(bssid);
    	if(ap != null)return ap;
    	
        Cursor cursor = db.rawQuery("select bssid, lat, lng, type, " +
                                    "accuracy, moveCount, checkCount, " +
                                    "lastTime, lastMoveTime, " +
                                    "minLat, minLng, maxLat, maxLng " +
                                    "from HotspotAp where bssid=?", new String[]{bssid});

        try {
			if (cursor.moveToNext()) {
				ap = new HotspotAp();
				ap.readFromCursor(cursor);
				cache.put(bssid, ap); // 增加缓存
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		    cursor.close();
		}

        return ap;
    }
}
