/*
 * Carries a GPS enable or disable change to the client's handler thread, where run passes only the
 * flag on to notifyGpsServiceChanged.
 */
package com.norbelix.mobile.lbs.location;

final class ProviderServiceChangedRunnable implements Runnable {

	private QHLocationClient.RemoteLocationListener client;
	private String provider;
	private boolean enable;

	ProviderServiceChangedRunnable(
			QHLocationClient.RemoteLocationListener client, String provider,
			boolean enable) {
		this.client = client;
		this.provider = provider;
		this.enable = enable;
	}

	@Override
	public void run() {
		client.notifyGpsServiceChanged(enable);
	}

}
