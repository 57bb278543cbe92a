/*
 * Carries a status code to the client's handler thread, where run passes only the status to
 * notifyProviderStatus, which reports it for the gps provider.
 */
package com.norbelix.mobile.lbs.location;

final class ProviderStatusChangedRunnable implements Runnable {

	private QHLocationClient.RemoteLocationListener client;
	private String provider;
	private int status;

	ProviderStatusChangedRunnable(
			QHLocationClient.RemoteLocationListener client, String provider,
			int status) {
		this.client = client;
		this.provider = provider;
		this.status = status;
	}

	@Override
	public void run() {
		client.notifyProviderStatus(status);
	}

}
