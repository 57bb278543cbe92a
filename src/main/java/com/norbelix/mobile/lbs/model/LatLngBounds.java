/*
 * Holds a latitude/longitude rectangle as min/max fields, with Y for latitude and X for longitude,
 * and reorders swapped corners on construction. The Builder grows a box point by point and passes
 * its extremes to the constructor. scale and paddingScale widen the box in place by fractions of
 * its current size, while contains and getCenter read it back.
 */
package com.norbelix.mobile.lbs.model;

public final class LatLngBounds {

  public double maxX;
  public double maxY;
  public double minX;
  public double minY;

  public final LatLng northeast() {
    return LatLng.make(maxY, maxX);
  }

  public final LatLng southwest() {
    return LatLng.make(minY, minX);
  }

  public final double northeastLat() {
    return maxY;
  }

  public final double northeastLng() {
    return maxX;
  }

  public final double southwestLat() {
    return minY;
  }

  public final double southwestLng() {
    return minX;
  }

  public LatLngBounds(double maxLat, double maxLng,
                      double minLat, double minLng) {
    set(maxLat, maxLng, minLat, minLng);
  }

  /**
   * Swaps an axis given in reverse so that min is at most max; for example, maxLat 10 with minLat
   * 30 yields minY 10 and maxY 30.
   */
  private void set(double maxLat, double maxLng, double minLat, double minLng) {
    maxY = maxLat;
    minY = minLat;
    maxX = maxLng;
    minX = minLng;
    if (minLng > maxLng) {
      minX = maxLng;
      maxX = minLng;
    }
    if (minLat > maxLat) {
      minY = maxLat;
      maxY = minLat;
    }
  }

  @Override
  public final LatLngBounds clone() {
    return new LatLngBounds(maxY, maxX, minY, minX);
  }

  /**
   * Pads both sides of each axis by the fraction of its span, so a width of 4 with xscale 0.5
   * gains 2 per side and becomes 8.
   */
  public final void scale(double xscale, double yscale) {
    double paddingV = (maxY - minY) * yscale;
    double paddingH = (maxX - minX) * xscale;
    padding(paddingH, paddingH, paddingV, paddingV);
  }

  /**
   * All four fractions use the width and height measured before any edge moves, so the result does
   * not depend on side order.
   */
  public final void paddingScale(double left, double right, double top, double bottom) {
    double height = (maxY - minY);
    double width = (maxX - minX);
    double paddingL = left * width;
    double paddingR = right * width;
    double paddingT = top * height;
    double paddingB = bottom * height;
    padding(paddingL, paddingR, paddingT, paddingB);
  }

  private void padding(double paddingL, double paddingR, double paddingT, double paddingB) {
    minX -= paddingL;
    maxX += paddingR;
    minY -= paddingB;
    maxY += paddingT;
  }

  /**
   * All four edges are inclusive, so a point exactly on the border counts as inside.
   */
  public final boolean contains(LatLng latLng) {
    if (latLng == null) {
      return false;
    }
    double latitude = latLng.latitude;
    double longitude = latLng.longitude;
    if (latitude >= minY && latitude <= maxY) {
      if (longitude >= minX && longitude <= maxX) {
        return true;
      }
    }
    return false;
  }

  public final LatLng getCenter() {
    // Half the span plus the minimum; latitude 10..30 gives 20.
    return LatLng.make((maxY - minY) / 2 + minY, (maxX - minX) / 2 + minX);
  }

  public static final class Builder {

    /**
     * Until the first point arrives the extremes stay 0, so build() on an unused builder gives a
     * zero-size box at 0,0.
     */
    private boolean empty = true;
    private double maxLat;
    private double maxLng;
    private double minLat;
    private double minLng;

    public final LatLngBounds build() {
      return new LatLngBounds(maxLat, maxLng, minLat, minLng);
    }

    public final Builder include(LatLng latLng) {
      if (null == latLng) {
        return this;
      }
      // The first point seeds all four extremes; the comparisons below then leave them unchanged
      // for that point.
      if (empty) {
        empty = false;
        maxLat = minLat = latLng.latitude;
        maxLng = minLng = latLng.longitude;
      }

      double latitude = latLng.latitude;
      double longitude = latLng.longitude;
      if (latitude < minLat) {
        minLat = latitude;
      }
      if (latitude > maxLat) {
        maxLat = latitude;
      }
      if (longitude < minLng) {
        minLng = longitude;
      }
      if (longitude > maxLng) {
        maxLng = longitude;
      }

      return this;
    }
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    // Prints latitude before longitude, with the southwest corner on the first line.
    sb.append("southwest: ").append(minY).append(", ").append(minX).append("\n");
    sb.append("northeast: ").append(maxY).append(", ").append(maxX);
    return sb.toString();
  }
}
