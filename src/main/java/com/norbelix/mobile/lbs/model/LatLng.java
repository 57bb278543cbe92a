/*
 * An immutable pair of degrees, made only through make. No range check is done, so any double, NaN
 * included, is kept as given.
 */
package com.norbelix.mobile.lbs.model;

/**
 * A position in degrees; LatLngBounds makes and reads these.
 */
public final class LatLng {

  public final double latitude;
  public final double longitude;

  private LatLng(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public static LatLng make(double latitude, double longitude) {
    return new LatLng(latitude, longitude);
  }
}
