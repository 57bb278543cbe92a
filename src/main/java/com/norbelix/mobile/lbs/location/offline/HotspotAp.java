/*
 * Holds one HotspotAp row in memory and moves it to and from the database. fillValues writes every
 * field under its column name, and readFromCursor reads the fields back by column position. The
 * two must agree with each other and with the select's column order, so adding a column means
 * changing both and that query. type, accuracy and lastTime have setters but no getters, so here
 * they only pass between a caller and the database.
 */
package com.norbelix.mobile.lbs.location.offline;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One row of the HotspotAp table: a Wi-Fi (type 1) or cell (type 0) id, its averaged position and
 * the bounding box of every position it was seen at.
 */
final class HotspotAp {
	private String bssid;
	private double lat;
	private double lng;
	private int type;
	private float accuracy;
	private int moveCount;
	private int checkCount;
	private long lastTime;
	private long lastMoveTime;
	/**
	 * The min and max fields form the bounding box; the setters don't check that a minimum stays
	 * below its maximum.
	 */
	private double minLat;
	private double minLng;
	private double maxLat;
	private double maxLng;

	/**
	 * Puts all thirteen columns, bssid included, so the same values serve an insert or a whole-row
	 * write.
	 */
	final void fillValues(ContentValues values) {
		values.put("bssid", bssid);
		values.put("lat", lat);
		values.put("lng", lng);
		values.put("type", type);
		values.put("accuracy", accuracy);
		values.put("moveCount", moveCount);
		values.put("checkCount", checkCount);
		values.put("lastTime", lastTime);
		values.put("lastMoveTime", lastMoveTime);
		values.put("minLat", minLat);
		values.put("minLng", minLng);
		values.put("maxLat", maxLat);
		values.put("maxLng", maxLng);
	}

	/**
	 * Reads the columns in the order of HotspotApStore.getHotspotAp's select.
	 */
	final void readFromCursor(Cursor cursor) {
		// Positions 0 to 12 follow the same field order as fillValues.
		bssid = cursor.getString(0);
		lat = cursor.getDouble(1);
		lng = cursor.getDouble(2);
		type = cursor.getInt(3);
		accuracy = cursor.getFloat(4);
		moveCount = cursor.getInt(5);
		checkCount = cursor.getInt(6);
		lastTime = cursor.getLong(7);
		lastMoveTime = cursor.getLong(8);
		minLat = cursor.getDouble(9);
		minLng = cursor.getDouble(10);
		maxLat = cursor.getDouble(11);
		maxLng = cursor.getDouble(12);
	}

	public final String getBssid() {
		return bssid;
	}

	public final void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public final double getLat() {
		return lat;
	}

	public final void setLat(double lat) {
		this.lat = lat;
	}

	public final double getLng() {
		return lng;
	}

	public final void setLng(double lng) {
		this.lng = lng;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public final int getMoveCount() {
		return moveCount;
	}

	public final void setMoveCount(int moveCount) {
		this.moveCount = moveCount;
	}

	public final int getCheckCount() {
		return checkCount;
	}

	public final void setCheckCount(int checkCount) {
		this.checkCount = checkCount;
	}

	public final void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public final long getLastMoveTime() {
		return lastMoveTime;
	}

	public final void setLastMoveTime(long lastMoveTime) {
		this.lastMoveTime = lastMoveTime;
	}

	public final double getMinLat() {
		return minLat;
	}

	public final void setMinLat(double minLat) {
		this.minLat = minLat;
	}

	public final double getMinLng() {
		return minLng;
	}

	public final void setMinLng(double minLng) {
		this.minLng = minLng;
	}

	public final double getMaxLat() {
		return maxLat;
	}

	public final void setMaxLat(double maxLat) {
		this.maxLat = maxLat;
	}

	public final double getMaxLng() {
		return maxLng;
	}

	public final void setMaxLng(double maxLng) {
		this.maxLng = maxLng;
	}
}
