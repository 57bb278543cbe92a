/*
 * Smooths a stream of timed positions and compares successive wifi and cell scans to decide when
 * to relocate. Filt keeps a short history in which each point carries a score, 0.5 or more meaning
 * stationary; it picks an older point as basis, rejects fixes too far or too fast from it, updates
 * the score from a speed-indexed table and averages a stationary fix with earlier stationary
 * points. The static scan checks do not touch that history.
 */
package com.norbelix.mobile.lbs.util;

import android.net.wifi.ScanResult;
import android.telephony.CellInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class LocationFilter{
	/**
	 * Looked up by GetZscore at index round(speed * 10).
	 */
	private static final double[] zScoreTable = {
		//         0             1             2             3          4             5             6             7             8             9
		2.10802642, 3.22299107, 4.30020761, 5.20739714, 5.93733667, 6.50334175, 6.82534062, 6.75650352, 6.22755189, 5.34701394,
		4.34984439, 3.45702417, 2.77875728, 2.31287719, 2.00068376, 1.78047233, 1.60060505, 1.40987485, 1.17380626, 0.90892825,
		0.67505230, 0.51718748, 0.42287079, 0.34364292, 0.24945796, 0.15074186, 0.07331085, 0.02827941, 0.00859770, 0.00205409,
		0.00038504, 0.00005658, 0.00000651, 0.00000060, 0.00000022, 0.00000220, 0.00002095, 0.00015546, 0.00089796, 0.00403722,
		0.01412605, 0.03845927, 0.08146197, 0.13422098, 0.17200579, 0.17142624, 0.13285805, 0.08006646, 0.03751918, 0.01367086,
		0.00387338, 0.00085341, 0.00014623, 0.00001949, 0.00000202, 0.00000016, 0.00000001
	};

	public class DPPoint{
		public long time;
		public double lat;
		public double lng;
		public double ps;
		public double z;
		
		DPPoint(long t, double lat, double lng){
			time = t;
			this.lat = lat;
			this.lng = lng;
			ps = 0.45;
		}
		
		DPPoint(long t, double lat, double lng, double ps){
			time = t;
			this.lat = lat;
			this.lng = lng;
			this.ps = ps;
		}
		
		DPPoint(long t, double lat, double lng, double ps, double z){
			time = t;
			this.lat = lat;
			this.lng = lng;
			this.ps = ps;
			this.z = z;
		}
		
		/**
		 * Scores below 0.5 count as moving, so the 0.45 seeded at a start or reset begins a
		 * history as moving.
		 */
		boolean IsMoving(){
			boolean ret = false;
			if(ps < 0.5){
				ret = true;
			}
			return ret;
		}
		
	};
	
	
	private List<DPPoint> points;

	public LocationFilter()
	{
		points = new ArrayList<DPPoint>();
	}
	
	private double Distance(double lat1,double lng1,double lat2,double lng2){
		double sinLat = Math.sin((lat1 - lat2) * 3.14159265 / 360);
		double sinLng = Math.sin((lng1 - lng2) * 3.14159265 / 360);
		return 12756274 * Math.asin(Math.sqrt(sinLat * sinLat + Math.cos((lat1) * 3.14159265 / 180) * Math.cos((lat2) * 3.14159265 / 180) * sinLng * sinLng));
	}
	
	// 根据speed,获取高斯分布的z值
	private double GetZscore(double speed){
	
		// search in ztable
		int pos = (int)Math.round(speed*10);
		// Speed 1.23 gives index 12; negative speeds, or 5.65 and up (index 57 or more), fall
		// outside and score 0.
		if( pos>=0 && pos<zScoreTable.length )
			return zScoreTable[pos];
	
		return 0;
	}
	
	// 在同一数据下，计算某个点是否是移动点
	private double GetPscore(double old_score, double z, double alpha, double beta){
		double score = 0.0;
		// With old score 0.45 and these alpha and beta the factor is about 0.818; times z 2.108
		// (speed 0) that is 1.725, and s/(s+1) maps it to about 0.633, so the fix counts as
		// stationary.
		score = z*(alpha*old_score+(1-beta)*(1-old_score))/((1-alpha)*old_score+beta*(1-old_score));
		// convert to score
		score = score/(score+1);
		return score;
	}

	public final DPPoint Filt(long t, double lat, double lng){
		double MAX_DIS_ERROR			= 100;
		double MAX_DOUBTFUL_DIS		= 50;
		double MAX_DOUBTFUL_SPEED	= 20;
		double MAX_DOUBTFUL_INTERVAL	= 15;
		double MAX_DOUBTFUL_INTERVAL_SPEED	= 8;
		double MAX_OUTLIER_DIS		= 2000;
		double MAX_OUTLIER_SPEED		= 50;
		double ALPHA					= 0.99999;
		double BETA					= 0.9999;
		double MIN_INTERVAL			= 10;
		double MAX_INTERVAL			= 15;
		long HISTORY_CLEAR_TIME		= 30;

		if(points.size()==0){
			points.add(new DPPoint(t,lat,lng,0.45));
			return GetLastPoint();
		}
	
	
		// drop non-sequential points
		long lastTime = points.get(points.size()-1).time;
		if(t <= lastTime)
			return  null;
	
		// clear history after a long gap
		if(t  > lastTime + HISTORY_CLEAR_TIME){
			// A gap longer than HISTORY_CLEAR_TIME restarts the history at this fix, returned
			// unfiltered.
			points.clear();
			points.add(new DPPoint(t, lat, lng, 0.45));
			return GetLastPoint();
		}
		
		// pick basis
		// first carefully and then carelessly
		int pos = points.size() - 1;
		// Walks back to the newest point at least MIN_INTERVAL older than t, then forward while
		// the basis is over MAX_INTERVAL old; times 100, 105, 112, 118 with t = 120 give basis
		// 105.
		for (; pos>0 && t-points.get(pos).time<MIN_INTERVAL; pos--);	// 10s in

		for (; pos<points.size()-1 && t-points.get(pos).time>MAX_INTERVAL; pos++);	// 15s out

		DPPoint p = points.get(pos);
		
		// compute distance/speed

		double dis   = Distance(lat,lng,p.lat,p.lng);
		// t is greater than p.time here, since p is no newer than the last point and t passed the
		// order check, so this never divides by zero.
		double speed = dis/(t - p.time);
	
		if(dis  > MAX_DIS_ERROR)
			return null;
	
		if(t - p.time>MAX_DOUBTFUL_INTERVAL && speed>MAX_DOUBTFUL_INTERVAL_SPEED || dis>MAX_DOUBTFUL_DIS && speed>MAX_DOUBTFUL_SPEED)
			return null;
		
		if(dis> MAX_OUTLIER_DIS || speed > MAX_OUTLIER_SPEED)
			return null;
	
		// score and filt
		double z = GetZscore(speed);
		double newPscore = GetPscore(p.ps, z, ALPHA, BETA);
		
		// A stationary fix becomes the mean of itself and the stationary points from the basis
		// onward; with none, it takes the basis position.
		if(newPscore > 0.5){
			double sumLat = lat;
			double sumLng = lng;
			int n = 1;
			
			for(int i=pos;i<points.size();i++){
				if(points.get(i).IsMoving() == false){
					sumLat += points.get(i).lat;
					sumLng += points.get(i).lng;
					n ++;
				}
			}
			
			if(n > 1){
				lat = sumLat/n;
				lng = sumLng/n;
			}else{
				lat=p.lat;
				lng=p.lng;
			}
		}
		
		points.add(new DPPoint(t,lat,lng,newPscore,z));

		// clear old ones
		while(t - points.get(0).time > 60){
			points.remove(0);
		}

		return GetLastPoint();
	}
	
	final DPPoint GetLastPoint(){
		if(points.size() == 0){
			return null;
		}
		
		return points.get(points.size()-1);
	}
	
	// check wifi之间是否有太大改变，以便重定位
	public static boolean hasWiFiChange(List<ScanResult> old_aps,List<ScanResult> new_aps){
        if (old_aps == null || new_aps == null) { // 开始，或者结束的时候
            return true;
        }
        else {
            // 看看不相同的地方有多少
            // 计算两个集合之间的距离
            HashSet<String> setA = new HashSet<String>();
            for ( final ScanResult result : old_aps ) {            	
            	setA.add(result.BSSID);
            }
            
            int n = 0; // 集合交集的元素数
            for (final ScanResult result : new_aps ) {     
            	if(setA.contains(result.BSSID)) n ++;
            }
            
            // 交集少于并集的20%
            if (n < (old_aps.size() + new_aps.size() - n) * 0.2){
            	return true;
            }
                
        }
		return false;
	}
	
	// cell
	public static boolean hasCellChange(List<CellInfo> old_bts,List<CellInfo> new_bts){
        TowerInfo lastTower = null;
        TowerInfo currentTower = null;        
        if (old_bts != null) {
            for (CellInfo cell : old_bts) {
                lastTower = new TowerInfo(cell);
                // Takes each list's first valid tower; with none valid the last one built is kept,
                // so a tower is null only for a null or empty list.
                if (lastTower.valid()) {
                    break;
                }
            }
        }
        if (new_bts != null) {
            for (CellInfo cell : new_bts) {
                currentTower = new TowerInfo(cell);
                if (currentTower.valid()) {
                    break;
                }
            }
        }
        
        if (lastTower == null && currentTower == null) {
            return false;
        }
        else if (lastTower == null || currentTower == null) {
            return true;
        }
        else if (lastTower.lac != currentTower.lac ||
                 lastTower.cid != currentTower.cid){
        	return true;
        }
        
        return false;
	}
}
