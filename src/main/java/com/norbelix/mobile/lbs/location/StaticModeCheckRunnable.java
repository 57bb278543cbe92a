/*
 * Runs on the strategy's handler thread and feeds a no-fix tick to updateGpsFix(false), swallowing
 * any exception.
 */
package com.norbelix.mobile.lbs.location;

final class StaticModeCheckRunnable implements Runnable {
	
	private StaticModeCheckTask task;
	
	StaticModeCheckRunnable(StaticModeCheckTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		try {
			task.strategy.updateGpsFix(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
