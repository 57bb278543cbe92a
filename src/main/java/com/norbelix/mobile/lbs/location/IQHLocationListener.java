/*
 * Plain callback interface for location clients, with the same six events as the binder-based
 * InnLocationListener but without RemoteException, plus integer error code constants.
 */
package com.norbelix.mobile.lbs.location;

public interface IQHLocationListener {
    public static final int ErrorClient = 40000;
    public static final int ErrorFormat = 30000;
    public static final int ErrorNet = 20000;
    public static final int ErrorNoData = 30001;
    public static final int ErrorService = 10000;

    void onProviderServiceChanged(String provider, boolean enable);

    void onProviderStatusChanged(String provider, int status);

    void onGpsSatelliteStatusChanged(int satelliteCount);

    void onReceiveLocation(QHLocation location);

    void onReceiveCompass(float degree);

    void onLocationError(int errorCode);
}
