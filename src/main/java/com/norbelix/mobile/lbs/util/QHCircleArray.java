/*
 * Holds the most recent locations in a bounded list, oldest first, and returns either the newest
 * one or the one closest to a given age in milliseconds.
 */
package com.norbelix.mobile.lbs.util;

import android.annotation.SuppressLint;

import com.norbelix.mobile.lbs.location.QHLocation;

import java.util.LinkedList;
import java.util.List;

public class QHCircleArray {
    private final List<QHLocation> locations;
    private int capacity = 20; // 缓存可以记录20点的数据

    public QHCircleArray(int capacity) {
        this.capacity = capacity;
        locations = new LinkedList<QHLocation>();        
    }

    /**
     * At capacity the oldest object is removed and overwritten with set(data) rather than
     * allocating a new one.
     */
    public void add(QHLocation data) {
    	QHLocation location;
        if (locations.size() >= capacity) {
            // remove the object when exceed capacity
        	location = locations.remove(0);
        	location.set(data);
        } else {
        	location = new QHLocation(data);
        }
        // New entries go at the end, so index 0 is always the oldest and the last index the
        // newest.
        locations.add(location);
    }

    // 获取当前最新数据
    public QHLocation getLast(){
    	if(locations.size() > 0){
    		return locations.get(locations.size() - 1);
    	}else{
    		return null;
    	}
    }
    
    @SuppressLint("NewApi")
	public QHLocation getTimeAgo(long time){
    	if(locations.size() == 0){
    		return null;
    	}
    	
    	long now = QHUtil.elapsedRealtimeNanos();
    	QHLocation ret = null;
    	
    	// 从后向前查找
    	for(int i=locations.size()-1; i>=0; i--){
    		QHLocation tmp = locations.get(i);
    		long ageMs = (now - tmp.getElapsedRealtimeNanos())/QHUtil.MILLI_TO_NANO;
    		// Scanning newest first, ret ends as the oldest entry no older than time: with ages 5,
    		// 12 and 30 ms and time 10, the 5 ms entry is returned. If even the newest entry is
    		// older than time, that newest entry is returned; if no entry is older, the oldest is
    		// returned.
    		if(ageMs > time && ageMs > 0){
    			if(ret == null){
    				ret = tmp;
    			}
    			break;
    		}
    		ret = tmp;
    	}
    	
    	return ret;
    }
}
