package com.ixnoria.core;

import java.util.TimerTask;

/**
 *  Posts a timeout task (runnable) to a GPS handler
 */
final class PostRunnableTask extends TimerTask {
	/**
	 * Reference to the timergaptask
	 */
	private TimerGapTask timerGapTask;

	/**
	 * Initialize timer
	 * @param timerGapTask reference to parent
	 */
	PostRunnableTask(TimerGapTask timerGapTask) {
		super();
		this.timerGapTask = timerGapTask;
	}

	/**
	 * Runs the task
	 * @see java.util.TimerTask#run()
	 */
	@Override
	public final void run() {
		// Runs on the Timer thread. Posting makes gpsTimeoutTask run on gpsHandler's thread
		// instead.
		timerGapTask.service.gpsHandler.post(timerGapTask.service.gpsTimeoutTask);
	}
}
