/*
 * Runs one motion analysis pass on the shared MotionSensor. Then, at most once per
 * IntervalConfig.reserveInterval, it uses the StateFlags that pass just set to turn network
 * listening on the sensor's ALCoreService on or off. detectMove has to run first because it sets
 * the moving and noMotionData flags read here, and if it throws, no network step follows.
 */
package com.ixnoria.core.cell;

import com.ixnoria.core.IntervalConfig;
import com.ixnoria.core.StateFlags;
import com.ixnoria.net.IxnoriaLog;

final class MotionCheckTask implements Runnable {
	private MotionSensor motionSensor;

	MotionCheckTask(MotionSensor motionSensor) {
		this.motionSensor = motionSensor;
	}

	/**
	 * Runs on the handler thread after each window. An exception from detectMove is logged and
	 * ends this run.
	 */
	public final void run() {
		try {
			motionSensor.detectMove();
		} catch (Exception localException) {
			IxnoriaLog.log("ALMotionSensor", "Thread of detectMove() has a crash !!!" + localException.getMessage());
			return;
		}
		long currentTime = System.currentTimeMillis();
		// lastNetworkCheckTime moves forward only when the interval has passed, so most windows
		// skip the network step.
		if (currentTime - motionSensor.lastNetworkCheckTime >= IntervalConfig.reserveInterval) {
			motionSensor.lastNetworkCheckTime = currentTime;
			if (!StateFlags.noMotionData.get()) {
				if(StateFlags.moving.get()){
					// While moving under GPS state 10, listening starts once and its start time is
					// kept for the timeout below.
					if (motionSensor.service.getGpsState() == 10) {
						if (motionSensor.service.isNetworkListening())
							return;
						motionSensor.service.startNetworkListening();
						StateFlags.networkListeningOn.set(true);
						motionSensor.service.runPendingCheck();
						motionSensor.service.networkStartTime = System.currentTimeMillis();
					}
				}else{
					if (motionSensor.service.getGpsState() == 10) {
						if (motionSensor.service.isNetworkListening()) {
							// Listening is stopped once it has run for more than 600000 ms (ten
							// minutes) while not moving. The check only happens on throttled
							// passes, so the stop can come later than that.
							long networkListeningPassedTime = currentTime - motionSensor.service.networkStartTime;
							if (networkListeningPassedTime > 600000L) {
								StateFlags.networkListeningOn.set(false);
								motionSensor.service.removeAllUpdates();
							}
						}
					}
				}
			} else {
				return;
			}
		}
	}
}
