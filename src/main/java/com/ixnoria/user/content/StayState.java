package com.ixnoria.user.content;

/**
 * ALPlaceManager's arrival and departure state.
 */
enum StayState {
	UNKNOWN,
	ARRIVAL_SYNCING,
	ARRIVAL_DETECTED,
	DEPARTURE_SYNCING,
	DEPARTURE_DETECTED
}
