/*
 * Access-ordered map that drops its least recently used entry once size exceeds the capacity, so
 * the 501st put into a 500-entry cache evicts one; get and put are synchronized.
 */
package com.norbelix.mobile.lbs.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache extends LinkedHashMap<String,Object>{
	private static final long serialVersionUID = 1222263379768558815L;
	private final int maxCapacity;  
    private static final float loadFactor = 0.75f;  

    public LruCache(){
    	this(1000);
    }
    
	public LruCache(int cacheSize) {
		  super(cacheSize, loadFactor, true);  
	      maxCapacity = cacheSize;
	}

	@Override  
	protected synchronized boolean removeEldestEntry(
			Map.Entry<String, Object> eldest) {
	    return size() > maxCapacity;  
	}
	
	@Override
	public synchronized Object get(Object key) {
		return super.get(key);
	}

	@Override
	public synchronized Object put(String key, Object value) {
		return super.put(key, value);
	}	
}
