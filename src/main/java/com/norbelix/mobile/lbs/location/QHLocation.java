/*
 * Extends Android Location with a source type, a status, its own elapsed-realtime stamp and a
 * comma-separated address string, and carries all of them through a Parcel. writeToParcel appends
 * the four extra fields after the base Location data, and CREATOR reads them back in the same
 * order. Address parts are split lazily by index and cached, and setAddress clears both caches so
 * they are rebuilt from the new text.
 */
package com.norbelix.mobile.lbs.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.norbelix.mobile.lbs.util.QHUtil;

public final class QHLocation extends Location implements Parcelable {
  public static final int eLocation_Type_None = 0;
  public static final int eLocation_Type_Gps = 1;
  public static final int eLocation_Type_Wifi = 2;
  public static final int eLocation_Type_Hybrid = 3;
  public static final int eLocation_Type_Cell = 4;
  public static final int eLocation_Type_Other = 5;
  public static final int eLocation_Type_Offline = 6;
  public static final int eLocation_Type_BaseStation = 7;

  public static final int eLocation_Status_Ok = 0;
  public static final int eLocation_Status_OutOfService = 1;
  public static final int eLocation_Status_Conneting = 2;

  private int type = eLocation_Type_None;
  private int status = eLocation_Status_Ok;
  private long elapsedRealtimeNanos = 0;

  public QHLocation(String provider) {
    super(provider);

    // Stamped at construction, so a new location carries its creation time unless that is
    // overwritten later.
    elapsedRealtimeNanos = QHUtil.elapsedRealtimeNanos();
  }

  public QHLocation(QHLocation loc) {
    // super(loc) copies the base fields; set then copies the extra ones and resets the address
    // caches.
    super(loc);
    this.set(loc);
  }

  public final void set(QHLocation loc) {
    super.set(loc);
    this.type = loc.type;
    this.status = loc.status;
    this.elapsedRealtimeNanos = loc.elapsedRealtimeNanos;
    // Goes through setAddress so that cached parts from the previous address are dropped.
    this.setAddress(loc.address);
  }

  public final int getType() {
    return type;
  }

  public final void setType(int type) {
    this.type = type;
  }

  public final int getStatus() {
    return status;
  }

  public final void setStatus(int status) {
    this.status = status;
  }

  /**
   * Reports this class's own field instead of the platform value; set and parcelling both preserve
   * it.
   */
  @Override
  public final long getElapsedRealtimeNanos() {
    return elapsedRealtimeNanos;
  }

  public final void setElapsedRealtimeNanos(long nanos) {
    this.elapsedRealtimeNanos = nanos;
  }

  public static final Creator<QHLocation> CREATOR = new Creator<QHLocation>() {
    public final QHLocation createFromParcel(Parcel in) {
      try {
        // The read order must match writeToParcel: base Location, then type, status, nanos and
        // address.
        Location loc = Location.CREATOR.createFromParcel(in);

        int type = in.readInt();
        int status = in.readInt();
        long elapsedRealtimeNanos = in.readLong();
        String address = in.readString();
        QHLocation location = new QHLocation(loc.getProvider());

        location.setStatus(status);
        location.setType(type);
        location.setElapsedRealtimeNanos(elapsedRealtimeNanos);
        // loc is typed as Location, so this calls the base set, which copies only the base fields;
        // the extra fields set above survive, and the address is then set explicitly.
        location.set(loc);
        location.setAddress(address);
        return location;
      } catch (Exception e) {
        e.printStackTrace();
        // A malformed parcel yields null instead of an exception.
        return null;
      }
    }

    @Override
    public final QHLocation[] newArray(int size) {
      return new QHLocation[size];
    }
  };

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    try {
      super.writeToParcel(out, flags);
      out.writeInt(this.type);
      out.writeInt(this.status);
      out.writeLong(this.elapsedRealtimeNanos);
      out.writeString(this.address);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private String address;
  final String getAddress() {
    return this.address;
  }

  @Deprecated
  public final void setAddress(String address) {
    this.address = address;
    addressParts = null;
    addrStr = null; // be recalculate
  }

  private String addrStr;

  @Deprecated
  public final String getAddrStr() {

    if (null != addrStr)
      return addrStr;

    // Builds a display address: commas are removed, a leading province is dropped when it equals
    // the city, and the trailing adcode is cut. For example, "A,A,B,C,5,110" becomes raw
    // "AABC5110", with start 1 and end 8-3=5, giving "ABC5".
    if (null == this.address || this.address.length() == 0) {
      return "";
    }
    String province = this.getProvince();
    String rawAddr = this.address.replace(",", "");
    String adcode = getAdcode();
    int start = 0;
    int end;
    if (null != province && province.equals(this.getCity()))
      start = province.length();
    end = rawAddr.length();
    if (null != adcode)
      end -= adcode.length();

    // Falls back to the whole comma-free string when the cut range is empty or out of bounds.
    if (start >= end || start < 0 || end > rawAddr.length()) {
      addrStr = rawAddr;
    } else
      addrStr = rawAddr.substring(start, end);

    return addrStr;
  }

  @Deprecated
  public final boolean hasAddress() {
    return (null != this.address);
  }

  private String[] addressParts;

  /**
   * Index order in the address is province, city, district, street, street number, adcode; a null
   * address or a missing index gives "".
   */
  private String getAddressPart(int index) {
    if (null == this.address)
      return "";
    if (null == addressParts)
      addressParts = this.address.split(",");

    if (addressParts.length > index) {
      return addressParts[index];
    } else {
      return "";
    }
  }

  @Deprecated
  public final String getAdcode() {
    return getAddressPart(5);
  }

  @Deprecated
  public final String getStreetNumber() {
    return getAddressPart(4);
  }

  @Deprecated
  public final String getStreet() {
    return getAddressPart(3);
  }

  @Deprecated
  public final String getProvince() {
    return getAddressPart(0);
  }

  @Deprecated
  public final String getCity() {
    return getAddressPart(1);
  }

  @Deprecated
  public final String getDistrict() {
    return getAddressPart(2);
  }

  public static double getDistance(double lat1, double lng1, double lat2,
      double lng2) {
    float[] results = new float[1];
    // results[0] holds the distance in metres between the two points.
    android.location.Location.distanceBetween(lat1, lng1, lat2, lng2, results);
    return results[0];
  }
}
