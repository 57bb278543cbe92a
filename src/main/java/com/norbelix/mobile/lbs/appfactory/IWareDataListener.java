/*
 * Declares the two callbacks for data requests and their replies, each keyed by a string
 * identifier.
 */
package com.norbelix.mobile.lbs.appfactory;

public interface IWareDataListener
{
	public void requestData(String identifier, byte[] data);
	public void onCallbackRequestData(String identifier, byte[] identifierForCallback, byte[] data);
}
