package com.ixnoria.user.callback;

import com.ixnoria.user.content.data.UserStay;

/**
 * Interface for arrivals, departures and user stay changes.
 */
public interface ALPlaceEventListener {
	void onArrival(double latitude, double longitude);

	void onDeparture(double latitude, double longitude);

	void onUserStayChanged(UserStay stay);
}
