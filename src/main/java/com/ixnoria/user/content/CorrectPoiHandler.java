/*
 * Turns the reply to a POI correction into a UserStay and passes it to the caller's listener as
 * CORRECT_USERSTAY_WITH_POI_CALLBACK.
 */
package com.ixnoria.user.content;

import com.ixnoria.user.callback.ALBaseNetworkHandler;
import com.ixnoria.user.callback.ALEventListener;
import com.ixnoria.user.content.data.ALEvents;
import com.ixnoria.user.content.data.UserStay;

import org.json.JSONException;
import org.json.JSONObject;

final class CorrectPoiHandler extends ALBaseNetworkHandler {
	private ALPlaceManager manager;

	CorrectPoiHandler(ALPlaceManager manager, ALEventListener callback) {
		super(callback);
		this.manager = manager;
	}

	@Override
	public final void onJsonResponse(JSONObject jsonData) {
		JSONObject stayJson = jsonData.optJSONObject("userStay");
		UserStay stay = null;

		// The listener gets null when "userStay" is missing or fails to parse.
		if (stayJson != null) {
			try {
				stay = UserStay.deserializeFromJson(stayJson);
			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
			}
		}

		notifyCallback(ALEvents.CORRECT_USERSTAY_WITH_POI_CALLBACK, stay);
	}
}
