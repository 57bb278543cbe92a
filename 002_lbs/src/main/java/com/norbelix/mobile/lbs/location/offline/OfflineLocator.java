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
	
	/**
	 * Returns true only when at least one stored hotspot with moveCount 0 matched. The cell
	 * average, or else the first usable wifi hotspot, becomes the anchor for filtering wifi.
	 */
	public final boolean estimate(List<String> wifi, List<String> cell, QHLocation loc){
		if (wifi.size() < 0 && cell.size() < 0) {
			return false;
		}

		boolean hasLocation = false;
		
		// 基站多数比wifi定位少得多,所以先做基站定位
		Coordinate cellCoord = new Coordinate();
		int cellCount = averageLocation(cell, cellCoord, null);
		if(cellCount <= 0){
			// 基站一个都没有命中,再尝试wifi
			for(String ssid: wifi){
				HotspotAp ap = store.getHotspotAp(ssid);
	            if (ap != null && ap.getMoveCount() == 0) { // hotspot has never moved
					cellCoord.lat = ap.getLat();
					cellCoord.lng = ap.getLng();
					hasLocation = true;
					break;
				}
			}
			
			if(hasLocation == false)return false;
		}
		
		Coordinate wifiCoord = new Coordinate();
		// Wifi hotspots more than 1000 m from the anchor are left out.
		int wifiCount = averageLocation(wifi, wifiCoord, cellCoord);
		if (wifiCount > 0) {
			loc.setLatitude(wifiCoord.lat);
			loc.setLongitude(wifiCoord.lng);
			if(wifiCount > 30) wifiCount = 30;
			// Integer division: 1 hotspot gives 700, 4 give 250, and the cap of 30 gives the floor
			// of 120.
			loc.setAccuracy(100 + 600 / wifiCount);   // wifi
		} else {
			// 使用基站
			loc.setLatitude(cellCoord.lat);
			loc.setLongitude(cellCoord.lng);
			loc.setAccuracy(810.0F);
		}
		
		return true;
	}
	

	// 返回有效的坐标数, 0表示没有找到
	private int averageLocation(List<String> strs, Coordinate coord, Coordinate lastCoord) {
		double latSum = 0;
		double lngSum = 0;
		int count = 0;

		for (String id : strs) {
			HotspotAp ap = store.getHotspotAp(id);
			if (ap == null || ap.getMoveCount() != 0) {
				continue;
			}
			
			// 跟上一个定位点范围应该在1KM内,否则这个不用
			if(lastCoord != null){
				if(QHLocation.getDistance(lastCoord.lat,lastCoord.lng,ap.getLat(),ap.getLng()) > 1000)continue;
			}
			
			latSum += ap.getLat();
			lngSum += ap.getLng();
			count += 1;
		}
		
		if (count > 0) {
			double lat = latSum / count;
			double lng = lngSum / count;
			coord.lat = lat;
			coord.lng = lng;
		}

		return count;
	}
}
