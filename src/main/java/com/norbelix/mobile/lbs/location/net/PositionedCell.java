/*
 * Scan entry for one cell that uses its key as both key arguments of ScanEntry; setLocation marks
 * it valid, and getSignalKey then appends latitude and longitude after the signal.
 */
package com.norbelix.mobile.lbs.location.net;

final class PositionedCell extends ScanEntry {
	public PositionedCell(Object cellInfo, String key, long timeStamp,
			int signal) {
		super(key, key, timeStamp, signal);
		latitude = longitude = 0;
		valid = false;
	}
	float latitude;
	float longitude;
	public void setLocation(double lat, double lon)
	{
		latitude = (float)lat;
		longitude = (float)lon;
		valid = true;
	}
	boolean valid;
	public boolean isValid()
	{
		return valid;
	}
	@Override
	public String getSignalKey()
	{
		if (valid)
			return key + "," + getSignal() + "," + latitude + "," + longitude;
		else
			return key + "," + getSignal();
	}
}
