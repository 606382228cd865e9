/*
 * Reduces accelerometer samples to one movement state per window and keeps a 20-slot history that
 * drives StateFlags and observer events. onSensorChanged stores every sample in a 600-entry buffer
 * and measures each window. detectMove, run later on the handler, reads the samples added since
 * its previous call, classifies them, shifts the history by the slots that passed and scores it.
 * Both lock the instance, so recording and analysis never interleave. stop clears the singleton,
 * but the static reporting fields keep their values.
 */
package com.ixnoria.core.cell;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;

import com.ixnoria.core.ALCoreService;
import com.ixnoria.core.GpsPollingTask;
import com.ixnoria.core.IntervalConfig;
import com.ixnoria.core.ObserverHub;
import com.ixnoria.core.StateFlags;
import com.ixnoria.core.model.CircularBuffer;
import com.ixnoria.core.model.EventType;
import com.ixnoria.core.model.MotionReading;
import com.ixnoria.core.model.SensorEvent2;
import com.ixnoria.net.IxnoriaLog;

import java.util.List;
import java.util.Observable;

/**
 * Accelerometer motion classifier. Each 3 s window posts a MotionCheckTask that calls detectMove,
 * and changes reach observers as MOTION and MOVEMENT events.
 */
public final class MotionSensor extends Observable implements SensorEventListener {

	private float accelX = 0.0f;
	private float accelY = 0.0f;
	private float accelZ = 0.0f;
	private float accelMagnitude = 0.0f;
	/**
	 * Latest proximity reading, copied into every MotionReading; it is 10 until the proximity
	 * sensor reports.
	 */
	private float proximity = 10;
	private float light = 0.0f;
	private MotionReading latestReading;

	ALCoreService service;

	/**
	 * Last MOVEMENT code sent (1, 2 or 3). No branch sends 0, so the first call that reaches a
	 * sending branch always sends.
	 */
	private static int lastMotionState = 0;

	/**
	 * Seconds since the epoch of the last call whose history scored as active; detectMove returns
	 * it.
	 */
	private static int lastMotionTime = 0;

	/** Motion sensing window size in milliseconds */
	private static final long MOTION_WINDOW = 3000;

	/**
	 * Start time of the current window. 0 means no accelerometer event has arrived yet, which also
	 * makes getMotionCode report all 3s.
	 */
	private long windowStart = 0;

	private long lastEventTime = 0;

	/**
	 * Shared with MotionCheckTask, which reads and updates it to space out network checks; it is
	 * seeded with the first accelerometer event time.
	 */
	long lastNetworkCheckTime = 0;


	/**
	 * Length of the window just closed. It is set before the task is posted and read by detectMove
	 * to count the slots that passed.
	 */
	private long windowDuration = 0;

	/**
	 * Oldest state at index 0, newest at the last index. Each slot holds 0-4, and 3 marks a slot
	 * with no data, which is also the starting value.
	 */
	private int[] motionHistory = new int[20];

	private int[] prevMotionHistory = new int[20];

	/**
	 * Mean acceleration of the previous analysed window, starting at gravity along z, used to
	 * detect an orientation change.
	 */
	private float prevX = 0.0f;
	private float prevY = 0.0f;
	private float prevZ = 9.8f;


	private SensorManager sensorManager;
	private boolean enabled = true;
	private GpsPollingTask helper = null;
	@SuppressWarnings("rawtypes")
	private CircularBuffer readings = new CircularBuffer(600);
	/**
	 * Buffer head reached by the last detectMove; -1 makes the first read start at index 0.
	 */
	private int lastIndex = -1;
	private static int callCount = 0;
	/**
	 * Last state sent as a MOTION event; it starts at 3, a state that is never sent.
	 */
	private static int lastReportedState = 3;

	private static MotionSensor instance = null;

	/**
	 * Created on the thread that first calls getInstance, so each MotionCheckTask runs on that
	 * thread's looper.
	 */
	private static Handler handler;


	/**
	 * Returns the 20 history states as digits, newest first, so a history ending 1, 0 yields a
	 * string starting "01". If the current window began more than half of
	 * IntervalConfig.idleInterval ago, every digit is 3.
	 */
	public final String getMotionCode() {
		StringBuilder longTermMotionCode = new StringBuilder();
		long currentTime = System.currentTimeMillis();
		long timePassed = currentTime - windowStart;
		if ((timePassed) > IntervalConfig.idleInterval/2) {
			for (int i = motionHistory.length - 1; i >= 0; i--) {
				longTermMotionCode.append(3);
			}
		} else {
			for (int i = motionHistory.length - 1; i>= 0; i--) { 
				longTermMotionCode.append(this.motionHistory[i]);
			}
		}
		return longTermMotionCode.toString();
	}


	/**
	 * Builds the instance once, registering ObserverHub and creating the handler. After stop, the
	 * next call builds a new instance and a new handler.
	 */
	public static synchronized MotionSensor getInstance(ALCoreService service) {
		if (instance == null) {
			instance = new MotionSensor(service);
			instance.addObserver(ObserverHub.getInstance());
			handler = new Handler();
		}
		return instance;
	}
	private MotionSensor(ALCoreService service) {
		this.service = service;
		this.enabled = true;
		int delay = Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? SensorManager.SENSOR_DELAY_FASTEST : SensorManager.SENSOR_DELAY_NORMAL;
		registerListener(delay);
		lastMotionTime = (int) (System.currentTimeMillis() /1000);
		for (int i = 0; i < this.motionHistory.length; i++) {
			this.motionHistory[i] = 3;
			prevMotionHistory[i] = 3;
		}
		this.helper = new GpsPollingTask(this.service);
	}

	private void registerListener(int delay) {
		this.sensorManager = ((SensorManager)this.service.appContext.getSystemService(Context.SENSOR_SERVICE));
		this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), delay);
		this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), delay);
	}

	public final void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}


	public final void onSensorChanged(SensorEvent event) {
		Sensor sensor = event.sensor;
		synchronized(this) {
			if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				long eventTime = System.currentTimeMillis();
				this.accelX = event.values[0];
				this.accelY = event.values[1];
				this.accelZ = event.values[2];
				this.accelMagnitude = (float)Math.sqrt(this.accelX * this.accelX + this.accelY * this.accelY + this.accelZ * this.accelZ);
				this.latestReading = new MotionReading(eventTime, this.accelX, this.accelY, this.accelZ, this.accelMagnitude, this.proximity);
				this.readings.add(this.latestReading);
				if (this.enabled) {
					if (this.windowStart == 0) {
						this.windowStart = eventTime;
					}
					if (lastNetworkCheckTime == 0) {
						lastNetworkCheckTime = eventTime;
					}
					// Windows last at least 3000 ms. A long gap between events stretches
					// windowDuration, which detectMove turns into several history slots.
					if (eventTime - this.windowStart >= MOTION_WINDOW) {
						// Example: a window started at 1000 and the next event at 7100 give 6100
						// ms, which detectMove rounds to 2 slots.
						this.windowDuration = (eventTime - this.windowStart);
						this.windowStart = eventTime;
						handler.post(new MotionCheckTask(this));

					}
				}
			} else if (sensor.getType() != Sensor.TYPE_ORIENTATION) {
				if (sensor.getType() == Sensor.TYPE_PROXIMITY){
					this.proximity = event.values[0];
				}
				else if (sensor.getType() == Sensor.TYPE_LIGHT) {
					this.light = event.values[0];
				}
			}
		}
	}

	/**
	 * Unregisters every sensor registered to this listener and drops the singleton.
	 */
	public final void stop() {
		if (this.sensorManager != null) {
			this.sensorManager.unregisterListener(this);
		}
		MotionSensor.instance = null;
	}


	/**
	 * Classifies the newest window, updates the history, sends any changed events and returns
	 * lastMotionTime. With fewer than two buffered readings, or none that are non-null,
	 * meanValueSum stays -1 and the state is 3.
	 */
	public final synchronized int detectMove() {
		float[] meanVarReading = new float[10];
		int startIndex = lastIndex + 1;
		// lastIndex moves to the current head, so the next call starts after the samples read
		// here.
		int endIndex = lastIndex = readings.getHead();
		@SuppressWarnings("rawtypes")
		List readingList = readings.getRange(startIndex, endIndex);
		int listSize = readingList.size();
		float meanValueSum = -1.0F;
		int totalReading = 0;
		if (listSize < 2) {
		}
		else{
			float aReadingSum = 0.0F;
			float bReadingSum = 0.0F;
			float cReadingSum = 0.0F;
			float dReadingSum = 0.0F;

			for (int i = listSize - 2; i >= 0; i--) {
				MotionReading reading = (MotionReading) readingList.get(i);
				if (reading != null) {
					totalReading++;
					aReadingSum += reading.x;
					bReadingSum += reading.y;
					cReadingSum += reading.z;
					dReadingSum += reading.magnitude;
				}
			}

			if (totalReading == 0) {
			}
			else{
				float aMean = aReadingSum / totalReading;
				float bMean = bReadingSum / totalReading;
				float cMean = cReadingSum / totalReading;
				float dMean = dReadingSum / totalReading;

				float aSquareSum = 0.0F;
				float bSquareSum = 0.0F;
				float cSquareSum = 0.0F;
				float dSquareSum = 0.0F;

				for (int i = listSize - 2; i >= 0; i--) {
					MotionReading reading = (MotionReading) readingList.get(i);
					if (reading != null){
						aSquareSum += (reading.x - aMean) * (reading.x - aMean);
						bSquareSum += (reading.y - bMean) * (reading.y - bMean);
						cSquareSum += (reading.z - cMean) * (reading.z - cMean);
						dSquareSum += (reading.magnitude - dMean) * (reading.magnitude - dMean);
					}
				}

				if (dSquareSum < 0.0f) {
					// negative variance: no estimate
				}
				else if (totalReading == 0) {
					// no samples: no estimate
				}
				else{
					// Slot 0 is the standard deviation of the magnitude, 1-3 the summed squared
					// deviations of x, y and z, 4 the mean magnitude and 5-7 the mean x, y and z.
					meanVarReading[0] = ((float)Math.sqrt(dSquareSum / totalReading));
					meanVarReading[1] = aSquareSum;
					meanVarReading[2] = bSquareSum;
					meanVarReading[3] = cSquareSum;
					meanVarReading[4] = dMean;
					meanVarReading[5] = aMean;
					meanVarReading[6] = bMean;
					meanVarReading[7] = cMean;
					meanVarReading[8] = 0.0F;
					meanVarReading[9] = 0.0F;

					meanValueSum = dSquareSum;
				}
			}    		
		}

		if (meanValueSum == -1.0F) {
			StateFlags.noMotionData.set(true);
			StateFlags.stationary.set(false);
		} else {
			StateFlags.noMotionData.set(false);
		}

		// Slots covered by the window, rounded: 4400 ms gives 1 and 4600 ms gives 2. At 20 or
		// more, the shift below does nothing and the fill loop overwrites every slot.
		int mdist = Math.round(1.0F * this.windowDuration / MOTION_WINDOW);
		if (mdist <= 0) {
			String log = "offset<1 in detectMove(): " + mdist + ", duration=" + this.windowDuration;
			IxnoriaLog.log("ALMotionSensor", log);
			mdist = 1;
		}

		for (int i = 0; i < motionHistory.length - mdist; i++) {
			motionHistory[i] = motionHistory[i + mdist];
		}

		/* Updating the motion history records*/
		int current_motion_state;
		if (StateFlags.noMotionData.get()) {
			current_motion_state = 3;
		} else{
			// If the mean vector moved by more than 0.3 of the mean magnitude, the state is 4.
			// From (0, 0, 9.8) to (0, 9.8, 0) the distance is about 13.86, a ratio of 1.41. The
			// previous mean is replaced whenever data exists.
			float xDiff = meanVarReading[5] - prevX;
			float yDiff = meanVarReading[6] - prevY;
			float zDiff = meanVarReading[7] - prevZ;
			float XYZDistance = (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff + zDiff * zDiff);
			prevX = meanVarReading[5];
			prevY = meanVarReading[6];
			prevZ = meanVarReading[7];
			float XYZNormalizedDistance = XYZDistance / (meanVarReading[4] + 0.000001F);
			if (XYZNormalizedDistance > 0.3F) {
				current_motion_state = 4;
			} else{
				// Otherwise the ratio of deviation to mean magnitude decides: up to 0.02 gives 0,
				// up to 0.1 gives 2, and above that gives 1. A deviation of 0.5 at 9.8 gives
				// 0.051, so state 2. The small addend keeps a zero magnitude from dividing by
				// zero.
				float accVariation = Math.abs(meanVarReading[0] / (meanVarReading[4] + 0.000001F));
				if(accVariation <= 0.02F) {
					current_motion_state = 0;
				} else{
					if ((accVariation > 0.02F) && (accVariation <= 0.1F)) {
						current_motion_state = 2;
					} else {
						current_motion_state = 1;
					}
				}
			}
		}


		// Writes the new state into the mdist freed slots; i >= 0 stops the loop when mdist
		// exceeds the history length.
		for (int i = motionHistory.length - 1; i >= motionHistory.length - mdist && i >= 0;  i--) {
			motionHistory[i] = current_motion_state;
		}


		int currentTime = (int) (System.currentTimeMillis() /1000);
		/* Weighted scores over the whole motion history */
		float activeScore = 0.0F;
		float motionScore = 0.0F;
		float switchedMotionScore = 0.0F;
		int moveCount = 0;
		// Counts of states 0-4 over the whole history, for the still and slow-move test below.
		int[] historyStateCount = { 0, 0, 0, 0, 0 };
		// For each slot, moveCount adds 1 for states 1 and 4 and 2 for state 2, and activeScore
		// adds 1 for states 1 to 3 and 0.5 for 4. States 0-2 add their own value to both motion
		// scores, plus 1.25 for a 0 under GPS state 15. A 4 adds 1 to switchedMotionScore, and
		// adds -6 to motionScore under GPS state 15 or 1 otherwise. A history of twenty 3s gives
		// activeScore 20.
		for (int i = 0; i < motionHistory.length; i++) {
			historyStateCount[motionHistory[i]]++;
			if ((motionHistory[i] == 1) || (motionHistory[i] == 4)) {
				moveCount++;
			} else if (motionHistory[i] == 2) {
				moveCount += 2;
			}
			if (motionHistory[i] < 3) {
				if (motionHistory[i] > 0) {
					activeScore += 1.0F;
				}
				motionScore += (float) motionHistory[i];
				switchedMotionScore += (float) motionHistory[i];
				if (this.service.getGpsState() == 15 && motionHistory[i] == 0) {
					motionScore += 1.25F;
					switchedMotionScore += 1.25F;
				}
			} else {
				activeScore += (5 - motionHistory[i]) / 2.0F;
				if (motionHistory[i] == 4) {
					switchedMotionScore += 1.0F;
					if (this.service.getGpsState() == 15) {
						motionScore += 2.0F * (1 - motionHistory[i]);
					} else {
						motionScore += (5 - motionHistory[i]) / 1.0F;
					}
				}
			}
		}

		/* Most frequent state over the last 5 windows */
		int[] motionStateCount = { 0, 0, 0, 0, 0 };
		// Ties go to the lower state, so [1, 2, 1, 2, 0] gives 1. A MOTION event goes out only
		// when the mode changes and is not 3.
		int mostFrequentMotionState = mostFrequentState(motionStateCount);

		if (mostFrequentMotionState != lastReportedState && mostFrequentMotionState != 3) {
			setChanged();

			SensorEvent2 motionEvent = new SensorEvent2(EventType.MOTION, new Integer(mostFrequentMotionState));

			notifyObservers(motionEvent);
			lastReportedState = mostFrequentMotionState;
		}

		callCount += 1;

		/* Report the movement level for the current GPS state, only when it changes */
		int gpsState = this.service.getGpsState();
		if (gpsState == 15) {
			if (lastMotionState != 3) {
				setChanged();
				int lastMotionStateCode = 3;
				SensorEvent2 motionEvent = new SensorEvent2(EventType.MOVEMENT, new Integer(lastMotionStateCode));
				notifyObservers(motionEvent);
				lastMotionState = lastMotionStateCode;
			}
		} else if ((gpsState == 30) || (gpsState == 25)) {
			if (mostFrequentMotionState == 2) {
				if (lastMotionState != 3) {
					setChanged();
					int lastMotionStateCode = 3;
					SensorEvent2 motionEvent = new SensorEvent2(EventType.MOVEMENT, new Integer(lastMotionStateCode));
					notifyObservers(motionEvent);
					lastMotionState = lastMotionStateCode;
				}
			} else if (mostFrequentMotionState == 1) {
				if (lastMotionState != 2) {
					setChanged();
					int lastMotionStateCode = 2;
					SensorEvent2 motionEvent = new SensorEvent2(EventType.MOVEMENT, new Integer(lastMotionStateCode));
					notifyObservers(motionEvent);
					lastMotionState = lastMotionStateCode;
				}
			} else {
				if (lastMotionState != 1) {
					setChanged();
					int lastMotionStateCode = 1;
					SensorEvent2 motionEvent = new SensorEvent2(EventType.MOVEMENT, new Integer(lastMotionStateCode));
					notifyObservers(motionEvent);
					lastMotionState = lastMotionStateCode;
				}
			}
		} else if (gpsState == 20) {
			if (mostFrequentMotionState != 0 && lastMotionState != 2) {
				setChanged();
				int lastMotionStateCode = 2;
				SensorEvent2 motionEvent = new SensorEvent2(EventType.MOVEMENT, new Integer(lastMotionStateCode));
				notifyObservers(motionEvent);
				lastMotionState = lastMotionStateCode;
			}
		} else {
			if (lastMotionState != 1) {
				setChanged();
				int lastMotionStateCode = 1;
				SensorEvent2 motionEvent = new SensorEvent2(EventType.MOVEMENT, new Integer(lastMotionStateCode));
				notifyObservers(motionEvent);
				lastMotionState = lastMotionStateCode;
			}
		}

		// Three slots of state 2 reach 6 and set moving; fifteen slots of state 2 reach the
		// motionScore threshold of 30 below.
		if (moveCount >= 6) {
			StateFlags.moving.set(true);
		} else {
			StateFlags.moving.set(false);
		}

		if (motionScore >= 30.0F) {
			StateFlags.highMotionScore.set(true);
		} else {
			StateFlags.highMotionScore.set(false);
		}

		// Commute also holds when at least one 2 appears and states 0 and 2 together fill 15 or
		// more slots.
		if ((switchedMotionScore >= 30.0F) || ((historyStateCount[2] > 0) && (historyStateCount[0] + historyStateCount[2] >= 15))) {
			StateFlags.onCommute.set(true);
		} else{
			StateFlags.onCommute.set(false);
		}

		// Eleven or more active points clear stationary and set lastMotionTime to now, in seconds.
		if (activeScore >= 11.0F) {
			StateFlags.stationary.set(false);
			lastMotionTime = currentTime;
		} else {
			StateFlags.stationary.set(true);
		}
		
		return lastMotionTime;
	}

    /**
     * Counts the last five history states into values and returns the first state with the highest
     * count. Because five slots are always counted, it never returns -1.
     */
    private int mostFrequentState(int[] values) {
    	for (int i = motionHistory.length - 1; i >= motionHistory.length - 5; i--) {
    		values[motionHistory[i]] = (1 + values[motionHistory[i]]);
    	}

    	int modeCount = 0;
    	int modeState = -1;
    	for (int i = 0; i < 5; i++) {
    		if (values[i] > modeCount) {
    			modeCount = values[i];
    			modeState = i;
    		}
    	}

    	return modeState;
    }

}
