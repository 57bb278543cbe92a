/*
 * Timer task that, on each tick, posts a StaticModeCheckRunnable to the strategy's handler so the
 * check leaves the Timer thread.
 */
package com.norbelix.mobile.lbs.location;

import java.util.TimerTask;

final class StaticModeCheckTask extends TimerTask {
	
	final LocationStrategy strategy;

	StaticModeCheckTask(LocationStrategy strategy) {
		this.strategy = strategy;
	}

	@Override
	public void run() {
		strategy.handler.post(new StaticModeCheckRunnable(StaticModeCheckTask.this));
	}
	
}
