/*
 * Reads the device's ANDROID_ID from secure settings and turns a missing value into an empty
 * string, so callers never get null.
 */
package com.norbelix.mobile.lbs.appfactory;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtils {
	/**
	 * The device's ANDROID_ID, stable for this device and signing key; empty when the system has
	 * none.
	 */
	public static String getVerifyId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}
}
