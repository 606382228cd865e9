/*
 * Handles the reply to the timed poll started by ALPlaceManager, applying one stay to the
 * manager's state or resetting that state when the reply has no stays. No listener is attached;
 * notifyCallback is overridden so that failure events reset the manager rather than call out.
 */
package com.ixnoria.user.content;

import com.ixnoria.user.callback.ALBaseNetworkHandler;
import com.ixnoria.user.content.data.ALEvents;
import com.ixnoria.user.content.data.UserStay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UserStaysPollHandler extends ALBaseNetworkHandler {
	private ALPlaceManager manager;

	UserStaysPollHandler(ALPlaceManager manager) {
		super(null);
		this.manager = manager;
	}

	@Override
	public final void onJsonResponse(JSONObject jsonData) throws JSONException {
		JSONArray userstaysJson = jsonData.optJSONArray("userstays");

		if (userstaysJson != null && userstaysJson.length() > 0) {
			// Traverse the list backwards until fit criteria
			for (int i = userstaysJson.length() - 1; i >= 0; i--) {
				UserStay stay = UserStay.deserializeFromJson(userstaysJson.getJSONObject(i));

				// Outside departure sync, or with no known stay, the last element is applied.
				// During departure sync only the first stay from the end that matches
				// lastKnownStay is applied; if none matches, nothing is applied and the state
				// stays DEPARTURE_SYNCING.
				if (manager.state != StayState.DEPARTURE_SYNCING || manager.lastKnownStay == null
						|| ALPlaceManager.isSameStay(manager.lastKnownStay, stay)) {
					manager.handleUserStay(stay);
					break;
				}
			}

		} else {
			notifyCallback(ALEvents.SERVER_ERROR_CALLBACK, null);
		}
	}

	@Override
	public final void notifyCallback(ALEvents event, Object result) {
		// Any event other than USERSTAYS_QUERY_CALLBACK, such as the SERVER_ERROR_CALLBACK sent
		// for an empty or missing list, resets the manager to UNKNOWN.
		if (event != ALEvents.USERSTAYS_QUERY_CALLBACK) {
			manager.resetState();
		}
	}
}
