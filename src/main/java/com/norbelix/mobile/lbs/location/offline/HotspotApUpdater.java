package com.norbelix.mobile.lbs.location.offline;

import com.norbelix.mobile.lbs.location.QHLocation;

import java.util.List;

final class HotspotApUpdater {
	HotspotApStore store;

	/**
	 * Records every wifi id first, then every cell id, at the same fix.
	 */
	public final void updateFromScan(List<String> wifi, List<String> cell, double lat, double lng){
		for(String id: wifi){
			updateAp(id, lat, lng, true);
		}
		
		for(String id: cell){
			updateAp(id, lat, lng, false);
		}
		
	}
	
	/**
	 * A new id starts at the fix with accuracy 100, no moves, a check count of 1 (this fix, which
	 * the running mean below counts) and a zero-size bounding box.
	 */
	private void updateAp(String bssid, double lat, double lng, boolean wifi) {
		HotspotAp ap = store.getHotspotAp(bssid);
		
		if (ap == null) {
			ap = new HotspotAp();
			ap.setBssid(bssid);
			ap.setLat(lat);
			ap.setLng(lng);
			ap.setType(wifi? 1:0);
			ap.setAccuracy(100.0F);
			ap.setMoveCount(0);
			ap.setCheckCount(1);
			ap.setLastTime(System.currentTimeMillis());
			ap.setLastMoveTime(0L);
			ap.setMinLat(lat);
			ap.setMinLng(lng);
			ap.setMaxLat(lat);
			ap.setMaxLng(lng);
			
			store.insertHotspotAp(ap);
		} else {
	        // extend AP rectangle
			if ( lat < ap.getMinLat() )
				ap.setMinLat(lat);
			if ( lng < ap.getMinLng() )
				ap.setMinLng(lng);
			if ( lat > ap.getMaxLat() )
				ap.setMaxLat(lat);
			if ( lng > ap.getMaxLng() )
				ap.setMaxLng(lng);

			long now = System.currentTimeMillis();
			// If the box of all positions seen spans more than 800 m for wifi or 1600 m for cell,
			// the hotspot counts as moved. Its position and box restart at this fix, which the
			// averaging count of 1 then holds.
			double MOVING_THRESHOLD = wifi ? 800 : 1600;

			// moved
			if ( QHLocation.getDistance(ap.getMinLat(), ap.getMinLng(), ap.getMaxLat(), ap.getMaxLng()) > MOVING_THRESHOLD ) {
				ap.setLat(lat);
				ap.setLng(lng);
				if ( ap.getMoveCount() < Integer.MAX_VALUE )
					ap.setMoveCount(ap.getMoveCount() + 1);
				ap.setCheckCount(1);
				ap.setLastMoveTime(now); // system time
				ap.setMinLat(lat);
				ap.setMinLng(lng);
				ap.setMaxLat(lat);
				ap.setMaxLng(lng);
			}
			// not moved
			else {
				int checkCount = ap.getCheckCount();
				// Running mean of all fixes since the last move. With checkCount 3 and lat 30.0, a
				// fix at 30.4 gives (30.0*3+30.4)/4 = 30.1.
				double newLat = ( ap.getLat() * checkCount + lat ) / ( checkCount + 1 );
				double newLng = ( ap.getLng() * checkCount + lng ) / ( checkCount + 1 );
				ap.setLat(newLat);
				ap.setLng(newLng);
				ap.setLastTime(now);
				
				if ( checkCount < Integer.MAX_VALUE )
					ap.setCheckCount(checkCount + 1);
			
				// 检查次数超过一定数时清除疑似移动过的AP信息，从头开始统计
				int moveCount = ap.getMoveCount();
				// A hotspot that moved once or twice gets moveCount reset after more than 100000
				// checks and over a week (604800000 ms) since the last move, so the locator uses
				// it again.
				if ( moveCount != 0 && moveCount < 3 && ap.getCheckCount() > 100000 && now - ap.getLastMoveTime() > 7 * 24 * 3600000) {
					ap.setMoveCount(0);
				}
			}
			store.updateHotspotAp(ap);

		}
	}
}
