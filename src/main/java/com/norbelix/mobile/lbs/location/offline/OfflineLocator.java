/*
 * Estimates a position from scanned wifi and cell ids using stored hotspot positions, ignoring any
 * hotspot that has ever moved. The cell average, or else the first known wifi hit, gives an
 * anchor; wifi hits within 1000 m of it are averaged for the result.
 */
package com.norbelix.mobile.lbs.location.offline;

import com.norbelix.mobile.lbs.location.QHLocation;

import java.util.List;

final class OfflineLocator {
	static final class Coordinate {
		public double lat;
		public double lng;
		
		public Coordinate(){
			
		}
	}
	
	HotspotApStore store;
	
	public final boolean estimate(List<String> wifi, List<String> cell, QHLocation loc){
		if (wifi.size() < 0 && cell.size() < 0) {
			return false;
		}

		boolean hasLocation = false;
		
		// 基站多数比wifi定位少得多,所以先做基站定位
		Coordinate anchor = new Coordinate();
		int cellCount = averageLocation(cell, anchor, null);
		if(cellCount <= 0){
			// 基站一个都没有命中,再尝试wifi
			for(String bssid: wifi){
				HotspotAp ap = store.getHotspotAp(bssid);
	            if (ap != null && ap.getMoveCount() == 0) { // hotspot has never moved
					anchor.lat = ap.getLat();
					anchor.lng = ap.getLng();
					hasLocation = true;
					break;
				}
			}
			
			if(hasLocation == false)return false;
		}
		
		Coordinate wifiCoord = new Coordinate();
		// When the anchor came from a wifi hit, that hotspot lies 0 m from it, so this count is at
		// least 1.
		int wifiCount = averageLocation(wifi, wifiCoord, anchor);
		if (wifiCount > 0) {
			loc.setLatitude(wifiCoord.lat);
			loc.setLongitude(wifiCoord.lng);
			if(wifiCount > 30) wifiCount = 30;
			// Integer division: 4 wifi hits give 100 + 150 = 250, 7 give 100 + 85 = 185, and 30 or
			// more give 120.
			loc.setAccuracy(100 + 600 / wifiCount);   // wifi
		} else {
			// 使用基站
			loc.setLatitude(anchor.lat);
			loc.setLongitude(anchor.lng);
			loc.setAccuracy(810.0F);
		}
		
		return true;
	}
	

	// 返回有效的坐标数, 0表示没有找到
	private int averageLocation(List<String> ids, Coordinate coord, Coordinate anchor) {
		double latSum = 0;
		double lngSum = 0;
		int count = 0;

		for (String id : ids) {
			HotspotAp ap = store.getHotspotAp(id);
			if (ap == null || ap.getMoveCount() != 0) {
				continue;
			}
			
			// 跟上一个定位点范围应该在1KM内,否则这个不用
			if(anchor != null){
				if(QHLocation.getDistance(anchor.lat,anchor.lng,ap.getLat(),ap.getLng()) > 1000)continue;
			}
			
			latSum += ap.getLat();
			lngSum += ap.getLng();
			count += 1;
		}
		
		// coord is left unchanged when nothing counts, so callers must check the returned count.
		if (count > 0) {
			coord.lat = latSum / count;
			coord.lng = lngSum / count;
		}

		return count;
	}
}
