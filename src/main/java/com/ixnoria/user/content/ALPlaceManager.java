/*
 * Turns place-type sensor events into arrival and departure notices, confirms them against user
 * stays polled from the server, and wraps the user stay, place and candidate endpoints. update()
 * picks arrival or departure from the airplane-mode and screen-locked flags, moves the state to a
 * SYNCING value, notifies the listener at most once per direction, flushes buffered data and
 * schedules a poll a minute later. The poll reply reaches handleUserStay through
 * UserStaysPollHandler, which turns SYNCING into DETECTED or back to UNKNOWN and reports stay
 * changes that match the name and category patterns. Both paths hold the same lock while they
 * change state, the notified flags and lastKnownStay.
 */
package com.ixnoria.user.content;

import android.os.Bundle;
import android.util.Log;

import com.ixnoria.core.Ixnoria;
import com.ixnoria.core.EventBuffer;
import com.ixnoria.core.MotionType;
import com.ixnoria.core.StateFlags;
import com.ixnoria.core.TrackingState;
import com.ixnoria.core.model.EventType;
import com.ixnoria.core.model.SensorEvent2;
import com.ixnoria.net.NetworkClient;
import com.ixnoria.user.callback.ALEventListener;
import com.ixnoria.user.callback.ALPlaceEventListener;
import com.ixnoria.user.content.data.ALLocation;
import com.ixnoria.user.content.data.Place;
import com.ixnoria.user.content.data.PlaceCategory;
import com.ixnoria.user.content.data.UserStay;

import java.security.InvalidParameterException;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * Detects arrivals and departures from place events and offers user stay and place queries.
 */
public class ALPlaceManager implements Observer {
	private static final String TAG = ALPlaceManager.class.getSimpleName();

	/**
	 * Newest stay passed to handleUserStay; null until the first poll reply, and read by
	 * UserStaysPollHandler to choose which stay to apply.
	 */
	protected volatile UserStay lastKnownStay = null;
	/**
	 * Wall-clock milliseconds of the last departure notice; handleUserStay skips change reports
	 * for stays starting before it. It stays 0 until a departure, so until then every non-negative
	 * start time passes that check.
	 */
	volatile long lastEventTime;
	TrackingState account;
	NetworkClient network;

	/**
	 * Used with Pattern.matches, which must match the whole string, so by default any name and
	 * category fit.
	 */
	private final String defaultPattern = ".*";
	String namePattern = defaultPattern;
	String categoryPattern = defaultPattern;

	/**
	 * Goes from UNKNOWN to a SYNCING value in update(), then to a DETECTED value or back to
	 * UNKNOWN in handleUserStay, or to UNKNOWN when the poll reply carries no stays.
	 */
	volatile StayState state = StayState.UNKNOWN;
	/**
	 * Each flag allows one listener notice per direction; the opposite branch of update() clears
	 * it, so arrival and departure notices alternate, while the screen-locked branch clears
	 * neither.
	 */
	private volatile boolean arrivalNotified = false;
	private volatile boolean departureNotified = false;
	/**
	 * Counts place events seen while ARRIVAL_DETECTED and resets the state once it reaches 3;
	 * being static, it is shared by all instances.
	 */
	private static int consecutiveArrivalCount = 0;
	final Lock lock = new ReentrantLock();
	/**
	 * One timer thread runs every delayed poll; each pollAndFlush call adds one more task.
	 */
	private Timer timer = new Timer();
	/**
	 * 600 seconds, the start-time window used by isSameStay.
	 */
	private static final long sameStayWindowSec = 10 * 60;
	private ALPlaceEventListener placeListener = null;

	public ALPlaceManager(TrackingState account, NetworkClient network) {
		this.account = account;
		this.network = network;
	}

	/*
	 * Listen to sensor event
	 * 
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (!(data instanceof SensorEvent2)) {
			return;
		}

		if (((SensorEvent2) data).type != EventType.PLACE) {
			return;
		}

		// The same lock guards handleUserStay, which runs from the poll reply, so the two never
		// change the state at the same time.
		lock.lock();

		boolean airplaneMode = StateFlags.airplaneMode.get();
		boolean screenLocked = StateFlags.screenLocked.get();

		try {
			final StringBuilder logMsg = new StringBuilder();

			// Screen locked: only flush and poll, leaving the state and both notified flags as
			// they are.
			if (screenLocked) {
				pollAndFlush();
				logMsg.append('U');
				consecutiveArrivalCount = 0;
			} else if (airplaneMode) {
				logMsg.append('A');
				departureNotified = false;

				// Already arriving: no new notice. In ARRIVAL_DETECTED each further event is
				// counted; starting from 0, the third makes the count 3 and resets to UNKNOWN, so
				// the next event starts a new arrival sync.
				if (state == StayState.ARRIVAL_DETECTED || state == StayState.ARRIVAL_SYNCING) {
					logMsg.append("0 [" + consecutiveArrivalCount + "]");

					if (state == StayState.ARRIVAL_DETECTED) {
						consecutiveArrivalCount++;
						if (consecutiveArrivalCount >= 3) {
							resetState();
						}
					}

				} else {
					// Any other state, departure ones included, starts a new arrival sync; the
					// listener hears it only if no arrival was announced since the departure
					// branch last ran.
					state = StayState.ARRIVAL_SYNCING;
					if (!arrivalNotified) {
						notifyPlaceEvent(MotionType.ACTIVE, null);
						arrivalNotified = true;
						logMsg.append('T');
					}
					pollAndFlush();
					logMsg.append('1');
				}

			} else {
				// Neither flag set is handled as a departure; it clears the arrival counter and
				// re-enables the next arrival notice.
				logMsg.append('D');
				arrivalNotified = false;
				consecutiveArrivalCount = 0;

				if (state == StayState.DEPARTURE_DETECTED || state == StayState.DEPARTURE_SYNCING) {
					logMsg.append('0');

				} else {
					// lastEventTime is set only together with the notice, so handleUserStay later
					// ignores stays that began before this departure was announced.
					state = StayState.DEPARTURE_SYNCING;

					if (!departureNotified) {
						notifyPlaceEvent(MotionType.DRIVING, null);
						departureNotified = true;
						logMsg.append('T');
						lastEventTime = System.currentTimeMillis();
					}

					pollAndFlush();
					logMsg.append('1');
				}

			}

		} finally {
			lock.unlock();
		}
	}

	/**
	 * Dispatches on motion type: ACTIVE and DRIVING go to onArrival or onDeparture, UNKNOWN to
	 * onUserStayChanged. The EventBuffer entry is written even when no listener is registered.
	 */
	private void notifyPlaceEvent(MotionType motionType, UserStay stay) {
		ALLocation location = getCurrentLocation();

		if (motionType == MotionType.ACTIVE) {
			if (placeListener != null) {
				placeListener.onArrival(location.getLatitude(), location.getLongitude());
			}
			EventBuffer.addEntry(System.currentTimeMillis(), MotionType.ACTIVE);

		} else if (motionType == MotionType.DRIVING) {
			if (placeListener != null) {
				// report the departure at the centroid of the last known stay
				UserStay lastStay = getLastKnownStay();
				if (lastStay != null) {
					// The centroid is stored in millionths of a degree: 37500000 / 1e6 = 37.5.
					location.setLatitude(lastStay.getCentroidLatE6() / 1e6);
					location.setLongitude(lastStay.getCentroidLngE6() / 1e6);
				}
				placeListener.onDeparture(location.getLatitude(), location.getLongitude());
			}
			EventBuffer.addEntry(System.currentTimeMillis(), MotionType.DRIVING);

		} else if (motionType == MotionType.UNKNOWN) {
			if (placeListener != null) {
				placeListener.onUserStayChanged(stay);
			}

			// Needs a non-null stay with a selected place; handleUserStay calls this only when the
			// selected place matched the patterns, so it is set there.
			EventBuffer.addEntry(System.currentTimeMillis(), MotionType.UNKNOWN, stay.getId(), stay.getSelectedPlace()
					.getId());
		}
	}

	/**
	 * Sets the real-time flag and flushes at once, then runs pollUserStays 60,000 ms later on the
	 * timer thread.
	 */
	private void pollAndFlush() {
		Log.d("Cobra", "Post And Polling....");

		StateFlags.realTime.set(true);

		// Force Flush!
		Ixnoria.getInstance().flush();

		// Poll After 1 min
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				pollUserStays();
			}
		}, 60 * 1000);
	}

	private void pollUserStays() {
		// Seconds since the epoch; e.g. now = 100000 gives from = 82000, since 18000 s is five
		// hours.
		long now = System.currentTimeMillis() / 1000L;
		Bundle params = new Bundle();
		// stays of the last five hours
		params.putString("from", String.valueOf(now - 18000L));
		// The reply goes to UserStaysPollHandler, which either feeds one stay to handleUserStay or
		// resets the state.
		network.request("/user/" + account.userId + "/userstays/", params, "GET", new UserStaysPollHandler(this));
	}

	/**
	 * Clears only the state and the counter; arrivalNotified and departureNotified keep their
	 * values, so a reset does not re-enable a notice in the same direction.
	 */
	final void resetState() {
		state = StayState.UNKNOWN;
		consecutiveArrivalCount = 0;
	}

	// stays whose start times lie less than 600 apart count as the same stay
	static boolean isSameStay(UserStay s1, UserStay s2) {
		// Example: start times 1000 and 1599 differ by 599 and match, while 1000 and 1600 differ
		// by 600 and do not; a null on either side never matches.
		if (s1 == null || s2 == null || Math.abs(s1.getStartTime() - s2.getStartTime()) >= sameStayWindowSec) {
			return false;
		}
		return true;
	}

	private static boolean isValidLatLng(double latitude, double longitude) {
		// Inclusive bounds, so ±90 and ±180 are accepted.
		return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
	}

	private static boolean isNonBlank(String param) {
		// A string of only whitespace counts as blank.
		return param != null && param.trim().length() > 0;
	}

	/**
	 * Returns EventBuffer's last location; notifyPlaceEvent reads its coordinates without a null
	 * check.
	 */
	public ALLocation getCurrentLocation() {
		return EventBuffer.getLastLocation();
	}

	public UserStay getLastKnownStay() {
		return lastKnownStay;
	}

	public void registerPlaceEventListener(ALPlaceEventListener listener) {
		registerPlaceEventListener(listener, defaultPattern, defaultPattern);
	}
	
	/**
	 * @param listener
	 *            listener for arrivals, departures and user stay changes
	 * @param namePattern
	 *            regular expression matched against the selected place's name
	 * @param categoryPattern
	 *            regular expression matched against the selected place's category
	 */
	public void registerPlaceEventListener(ALPlaceEventListener listener, String namePattern, String categoryPattern) {
		// Only one listener is kept; a new registration replaces the old listener and both
		// patterns.
		placeListener = listener;
		this.namePattern = namePattern;
		this.categoryPattern = categoryPattern;
	}

	/**
	 * @param startTime
	 *            earliest time
	 * @param endTime
	 *            latest time
	 * @param category
	 *            place category
	 * @param visitCount
	 *            minimum number of visits
	 * @param limit
	 *            max number of places to be returned
	 * @param callback
	 *            ALEventListener that is called when result are back
	 */
	public void searchPlaces(long startTime, long endTime, String category, int visitCount, int limit,
			ALEventListener callback) {
		// All values go as strings and are not checked here; the category is put as given.
		Bundle params = new Bundle();
		params.putString("startTime", String.valueOf(startTime));
		params.putString("endTime", String.valueOf(endTime));
		params.putString("cat", category);
		params.putString("visitCount", String.valueOf(visitCount));
		params.putString("limit", String.valueOf(limit));
		network.request("/user/" + account.userId + "/places/search/", params,
				"GET", new SearchPlacesHandler(this, callback));
	}

	public void getUserStays(Place place, ALEventListener callback) {
		if (place == null) {
			throw new InvalidParameterException("Invalid place");
		}
		getUserStays(Long.valueOf(place.getId()), callback);
	}

	public void getUserStays(Long placeId, ALEventListener callback) {
		// Zero is accepted; only negative ids are rejected, before any request is made.
		if (placeId < 0) {
			throw new InvalidParameterException("invalid place Id");
		}

		Bundle params = new Bundle();
		network.request("/user/" + account.userId + "/place/" + placeId + "/userstays/", params, "GET",
				new PlaceUserStaysHandler(this, callback));
	}

	/**
	 * @param latitude
	 * @param longitude
	 * @param radius
	 *            search radius
	 * @param startTime
	 *            earliest time to search
	 * @param endTime
	 *            latest time to search
	 * @param withCandidates
	 *            whether to contain candidates info
	 * @param limit
	 *            max number of UserStays to be returned
	 * @param callback
	 */
	public void searchUserStays(double latitude, double longitude, int radius, long startTime, long endTime,
			boolean withCandidates, int limit, ALEventListener callback) {
		// Invalid input throws before any parameter is built, so nothing is sent.
		if (!isValidLatLng(latitude, longitude) || radius <= 0) {
			throw new InvalidParameterException("invalid latitude or longitude or radius");
		}

		Bundle params = new Bundle();
		// Degrees become integer millionths, truncated toward zero: 37.4219999 becomes 37421999.
		params.putString("lat", String.valueOf((int) (latitude * 1e6)));
		params.putString("lon", String.valueOf((int) (longitude * 1e6)));
		params.putString("radius", String.valueOf(radius));
		params.putString("startTime", String.valueOf(startTime));
		params.putString("endTime", String.valueOf(endTime));
		// The flag is sent as "1" or "0".
		params.putString("withCandidates", withCandidates ? "1" : "0");

		params.putString("limit", String.valueOf(limit));

		network.request("/user/" + account.userId + "/userstays/search", params,
				"GET", new SearchUserStaysHandler(this, callback));
	}

	public void getCandidates(UserStay userStay, ALEventListener callback) {
		if (userStay == null) {
			throw new InvalidParameterException("Invalid User Stay");
		}
		this.getCandidates(Long.valueOf(userStay.getId()), callback);
	}

	public void getCandidates(Long stayid, ALEventListener callback) {
		if (stayid < 0) {
			throw new InvalidParameterException("Invalid stay id");
		}

		Bundle params = new Bundle();
		network.request("/userstay/" + stayid + "/candidates/", params, "GET",
				new CandidatesHandler(this, callback));
	}

	public void correctUserStayWithPOI(Long stayId, Integer poiId, ALEventListener callback) {
		// Both ids must be non-negative; they travel in the path, and the POST carries no
		// parameters.
		if (stayId < 0 || poiId < 0) {
			throw new InvalidParameterException("Invalid stay Id or poiId");
		}
		Bundle params = new Bundle();
		String url = "/userstay/" + stayId + "/groundtruth/correct/" + poiId + "/";
		network.request(url, params, "POST", new CorrectPoiHandler(this, callback));
	}

	public void correctUserStayWithUserInput(Integer stayId, String placeName, String placeAddress,
			PlaceCategory category, double latitude, double longitude, ALEventListener callback) {
		// The checks run in this order, so the first failing one decides the message.
		if (stayId < 0) {
			throw new InvalidParameterException("Invalid stay Id");
		}

		if (!isValidLatLng(latitude, longitude)) {
			throw new InvalidParameterException("invalid latitude or longitude");
		}

		if (!isNonBlank(placeName)) {
			throw new InvalidParameterException("placeName is required");
		}

		if (!isNonBlank(placeAddress)) {
			throw new InvalidParameterException("address is required");
		}

		Bundle bundle = new Bundle();
		bundle.putString("name", placeName);
		bundle.putString("address", placeAddress);
		bundle.putString("lat", String.valueOf((int) (latitude * 1e6)));
		bundle.putString("lng", String.valueOf((int) (longitude * 1e6)));

		if (category == null) {
			category = PlaceCategory.GENERIC;
		}
		// The category is sent as its enum ordinal, so reordering PlaceCategory changes the value
		// sent; a null category is first replaced by GENERIC.
		bundle.putString("category", String.valueOf(category.ordinal()));
		String url = "/userstay/" + stayId + "/createPersonalPOI/";
		network.request(url, bundle, "POST", new CorrectUserInputHandler(this, callback));
	}

	public void deleteUserStay(Long userstayId, ALEventListener callback) {
		if (userstayId < 0) {
			throw new InvalidParameterException("Invalid stay Id");
		}

		Bundle bundle = new Bundle();
		// Deletion is a POST carrying method=delete, not an HTTP DELETE.
		bundle.putString("method", "delete");
		String url = "/userstay/" + userstayId + "/";
		network.request(url, bundle, "POST", new DeleteUserStayHandler(this, callback));
	}

	/**
	 * Applies a polled user stay to the arrival/departure state and notifies the listener.
	 * 
	 * @param userStay
	 */
	void handleUserStay(UserStay userStay) {
		lock.lock();

		try {
			StringBuilder logMsg = new StringBuilder();
			// Becomes true only when a selected place exists and both its name and its category
			// fully match the registered patterns.
			boolean fitSelector = false;

			Place place = userStay.getSelectedPlace();
			if (place != null) {
				String placeName = place.getName();
				String category = place.getCategory();

				if (Pattern.matches(namePattern, placeName)
						&& Pattern.matches(categoryPattern, category)) {
					fitSelector = true;
				}
			}

			// First stay: there is nothing to compare against, so report it if it fits, then drop
			// any SYNCING state.
			if (lastKnownStay == null) {
				// first stay being received, issue event
				logMsg.append('N');

				if (fitSelector) {
					notifyPlaceEvent(MotionType.UNKNOWN, userStay);
					logMsg.append('1');
				}

				resetState();

			} else {
				logMsg.append('F');

				// Same stay means start times less than 600 s apart; same location means equal
				// selected place ids, and is false when either stay has no selected place.
				boolean sameStay = isSameStay(userStay, lastKnownStay);
				// A stay with no selected place is at no known location, so it differs from any.
				boolean sameLocation = (userStay != null && lastKnownStay != null && place != null
						&& lastKnownStay.getSelectedPlace() != null) ? (userStay.getSelectedPlace()
						.getId() == lastKnownStay.getSelectedPlace().getId()) : false;

				// In arrival sync, the same stay as before means no real move, so the state goes
				// back to UNKNOWN; a different stay confirms the arrival.
				if (state == StayState.ARRIVAL_SYNCING) {
					logMsg.append('A');

					if (sameStay) {
						resetState();
						logMsg.append('0');
					} else {
						state = StayState.ARRIVAL_DETECTED;
						logMsg.append('1');
					}

				} else if (state == StayState.DEPARTURE_SYNCING) {
					// In departure sync, staying in the same stay confirms DEPARTURE_DETECTED and
					// a different one resets. From UserStaysPollHandler sameStay is always true
					// here, since in this state it passes only stays matching lastKnownStay.
					logMsg.append('D');

					if (sameStay) {
						state = StayState.DEPARTURE_DETECTED;
						logMsg.append('0');
					} else {
						resetState();
						logMsg.append('1');
					}
				}

				if (!sameStay || !sameLocation) {
					// Reports only when the start time or the place differs and the stay starts at
					// or after the last departure in seconds: lastEventTime 5000500 ms gives
					// 5000.5, so start 5000 is skipped and start 5001 is reported.
					if (fitSelector && (double) userStay.getStartTime() >= (double) lastEventTime / 1000) {
						notifyPlaceEvent(MotionType.UNKNOWN, userStay);
					}
				}
			}

			// Stored whether or not anything was reported, so the next comparison uses this stay.
			lastKnownStay = userStay;

		} finally {
			lock.unlock();
		}
	}
}
