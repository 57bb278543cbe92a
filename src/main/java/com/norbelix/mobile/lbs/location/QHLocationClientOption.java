/*
 * Holds the settings for a location request: mode, update interval, minimum distance, direction
 * sampling period and several flags. It can travel across process boundaries as a Parcelable. All
 * three constructors first assign one shared set of defaults. The first two then set a mode and
 * finish through setInterval, which clamps the interval to a floor that depends on the mode.
 * writeToParcel and the CREATOR handle the same fields in the same order, so the two must change
 * together.
 */
package com.norbelix.mobile.lbs.location;

import android.os.Parcel;
import android.os.Parcelable;

public final class QHLocationClientOption implements Parcelable {

    /**
     * 网络定位
     */
    public static int MIN_SCAN_SPAN_NETWORK = 3000;
    /**
     * 传感器定位
     */
    public static int MIN_SCAN_SPAN_SENSOR = 1000;
    private QHLocationClientOption.LocationMode locationMode;
    private long interval;
    private float minDistance;
    private int directSamplePeriod;
    boolean killProcess;
    private boolean openGps;
    private boolean needDeviceDirect;
    boolean workOnScreenOff;
    private boolean enableOfflineLocation;

    /**
     * Fixed value, not stored per instance.
     */
    public String getCoorType() {
        return "gcj02";
    }

    public String setCoorType(String coorType) {
        return "";
    }

    /**
     * 定位参数
     */
    public enum LocationMode {
        Hight_Accuracy,
        Battery_Saving,
        Device_Sensors,
        Fused;

        static LocationMode valueof(String type) {
            while (true) {
            }
        }

        static String toString(QHLocationClientOption.LocationMode type) {
            return type.toString();
        }
    }

    public QHLocationClientOption() {
        this.locationMode = QHLocationClientOption.LocationMode.Battery_Saving;
        this.interval = MIN_SCAN_SPAN_NETWORK;
        this.minDistance = 0.0F;
        this.directSamplePeriod = 300;
        this.killProcess = true;
        this.openGps = true;
        this.needDeviceDirect = false;
        this.workOnScreenOff = true;
        this.enableOfflineLocation = true;
        this.needAddress = false;
        // Battery_Saving is replaced here by Hight_Accuracy, so the setInterval call below runs
        // against the sensor floor. 3000 is above 1000 and stays 3000.
        this.locationMode = QHLocationClientOption.LocationMode.Hight_Accuracy;
        this.setInterval(MIN_SCAN_SPAN_NETWORK);
    }

    public QHLocationClientOption(QHLocationClientOption.LocationMode mode) {
        this.locationMode = QHLocationClientOption.LocationMode.Battery_Saving;
        this.interval = MIN_SCAN_SPAN_NETWORK;
        this.minDistance = 0.0F;
        this.directSamplePeriod = 300;
        this.killProcess = true;
        this.openGps = true;
        this.needDeviceDirect = false;
        this.workOnScreenOff = true;
        this.enableOfflineLocation = true;
        this.needAddress = false;
        // The mode is assigned before setInterval so the clamp uses this mode's floor. With the
        // default floors, 3000 is kept for every mode.
        this.locationMode = mode;
        this.setInterval(MIN_SCAN_SPAN_NETWORK);
    }

    public QHLocationClientOption(QHLocationClientOption src) {
        this.locationMode = QHLocationClientOption.LocationMode.Battery_Saving;
        this.interval = MIN_SCAN_SPAN_NETWORK;
        this.minDistance = 0.0F;
        this.directSamplePeriod = 300;
        this.killProcess = true;
        this.openGps = true;
        this.needDeviceDirect = false;
        this.workOnScreenOff = true;
        this.enableOfflineLocation = true;
        this.needAddress = false;
        // Copies straight from src without going through setInterval, so src's interval is kept as
        // is, including the -1 sentinel.
        this.locationMode = src.locationMode;
        this.interval = src.interval;
        this.killProcess = src.killProcess;
        this.needDeviceDirect = src.needDeviceDirect;
        this.directSamplePeriod = src.directSamplePeriod;
        this.minDistance = src.minDistance;
        this.needAddress = src.needAddress;
    }

    public final boolean equals(QHLocationClientOption option) {
        // Two options match here when their modes match; option must not be null.
        return option.locationMode == this.locationMode;
    }

    private boolean needAddress;

    /**
     * This deprecated setter and the other deprecated needAddress accessors below all read and
     * write the same needAddress field.
     */
    @Deprecated
    public final void setNeedAddress(boolean isNeed) {
        needAddress = isNeed;
    }

    @Deprecated
    public final boolean getNeedAddress() {
        return this.needAddress;
    }

    @Deprecated
    public final void setIsNeedAddress(boolean isNeed) {
        needAddress = isNeed;
    }

    @Deprecated
    public final boolean getIsNeedAddress() {
        return this.needAddress;
    }

    public final boolean isOpenGps() {
        return this.openGps;
    }

    public final void setOpenGps(boolean open) {
        this.openGps = open;
    }

    /**
     * Value that setInterval(-1) stores. Any other interval puts the option in interval mode.
     */
    private static int intervalSentinel = 2147383647;

    final boolean isIntervalMode() {
        return this.interval != intervalSentinel;
    }

    /**
     * -1 selects the sentinel. Any other value is raised to the floor for the current mode: for
     * example, 1000 under Battery_Saving becomes 3000, and 500 under Hight_Accuracy becomes 1000.
     * Values at or above the floor are kept.
     */
    public final void setInterval(long scanSpan) {
        if (scanSpan == -1L) {
            this.interval = intervalSentinel;
        } else {
            this.interval = scanSpan;
            // The mode is read at call time, and setLocationMode does not re-clamp. Setting the
            // interval first and the mode afterwards can therefore leave an interval below the new
            // mode's floor.
            if (this.locationMode == QHLocationClientOption.LocationMode.Battery_Saving) {
                if (this.interval < MIN_SCAN_SPAN_NETWORK) {
                    this.interval = MIN_SCAN_SPAN_NETWORK;
                }
            } else if (this.interval < MIN_SCAN_SPAN_SENSOR) {
                this.interval = MIN_SCAN_SPAN_SENSOR;
            }
        }
    }

    public final long getInterval() {
        return this.interval;
    }

    /**
     * @see QHLocationClientOption#setInterval
     */
    @Deprecated
    public final void setScanSpan(int scanSpan) {
        this.setInterval(scanSpan);
    }

    /**
     * @see QHLocationClientOption#getInterval()
     */
    @Deprecated
    public final int getScanSpan() {
        // Narrows the long to int; an interval above Integer.MAX_VALUE would not survive the cast.
        return (int) this.getInterval();
    }

    public final void setLocationMode(QHLocationClientOption.LocationMode mode) {
        locationMode = mode;
    }

    public final QHLocationClientOption.LocationMode getLocationMode() {

        return this.locationMode;
    }

    public final void setNeedDeviceDirect(boolean isNeedDeviceDirect) {
        needDeviceDirect = isNeedDeviceDirect;
    }

    public final boolean isNeedDeviceDirect() {
        return needDeviceDirect;
    }

    public final void setIgnoreCacheException(boolean ignore) {
    }

    public final void setIgnoreKillProcess(boolean ignore) {
        // Stores the inverse, so setIgnoreKillProcess(true) leaves killProcess false.
        killProcess = !ignore;
    }

    public static final Creator<QHLocationClientOption> CREATOR = new Creator<QHLocationClientOption>() {
        private QHLocationClientOption readFromParcel(Parcel in) {
            try {
                // Starts from a fresh instance, so any field the parcel does not carry keeps that
                // instance's default.
                QHLocationClientOption opt = new QHLocationClientOption();
                // The mode travels as its ordinal, so reordering the enum changes how existing
                // parcels decode. An out-of-range index throws, which is caught, and the method
                // returns null.
                opt.locationMode = QHLocationClientOption.LocationMode.values()[in.readInt()];
                opt.interval = in.readLong();
                opt.minDistance = in.readFloat();
                opt.directSamplePeriod = in.readInt();
                // Booleans travel as ints, and any nonzero value reads as true.
                opt.killProcess = in.readInt() != 0;
                opt.openGps = in.readInt() != 0;
                opt.needDeviceDirect = in.readInt() != 0;
                opt.enableOfflineLocation = in.readInt() != 0;
                opt.needAddress = in.readInt() != 0;
                return opt;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        private QHLocationClientOption[] createArray(int size) {
            try {
                return new QHLocationClientOption[size];
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public final QHLocationClientOption[] newArray(int size) {
            return this.createArray(size);
        }

        public final QHLocationClientOption createFromParcel(Parcel in) {
            return this.readFromParcel(in);
        }
    };

    public final int describeContents() {
        return 0;
    }

    public final void writeToParcel(Parcel dest, int flags) {
        try {
            // The write order must match readFromParcel exactly: mode ordinal, interval,
            // minDistance and directSamplePeriod, then five booleans as 1 or 0.
            dest.writeInt(this.locationMode.ordinal());
            dest.writeLong(this.interval);
            dest.writeFloat(this.minDistance);
            dest.writeInt(this.directSamplePeriod);
            dest.writeInt(this.killProcess ? 1 : 0);
            dest.writeInt(this.openGps ? 1 : 0);
            dest.writeInt(this.needDeviceDirect ? 1 : 0);
            dest.writeInt(this.enableOfflineLocation ? 1 : 0);
            dest.writeInt(this.needAddress ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final float getMinDistance() {
        return minDistance;
    }

    public final void setMinDistance(float minDistance) {
        this.minDistance = minDistance;
    }

    public final int getDirectSamplePeriod() {
        return directSamplePeriod;
    }

    public final void setDirectSamplePeriod(int directSamplePeriod) {
        this.directSamplePeriod = directSamplePeriod;
    }

    public final void setWorkOnScreenOff(boolean value) {
        this.workOnScreenOff = value;
    }

    public final void setEnableOfflineLocation(boolean enableOfflineLocation) {
        this.enableOfflineLocation = enableOfflineLocation;
    }

    public final boolean isEnableOfflineLocation() {
        return enableOfflineLocation;
    }

    /**
     * Default timeout of 8000, kept separately from the fields set in the constructors.
     */
    private int timeout = 8000;

    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public final int getTimeout() {
        return this.timeout;
    }
}
