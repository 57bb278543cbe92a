/*
 * Callback base that the network location code notifies with either a location or an error code;
 * its package fields hold per-listener delivery settings.
 */
package com.norbelix.mobile.lbs.location.net;

import com.norbelix.mobile.lbs.location.QHLocation;

public abstract class InnNetworkLocationListener {
    int errorCode;
	//定位成功时回调方法
	public abstract void onNetworkLocationChanged(QHLocation location);
	//定位失败时回调方法
	public abstract void onError(int errorCode);

	boolean offlineEnabled;
	boolean needAddress;
	long lastDeliveryTime;
	long interval;
}
