/*
 * Parses the "userstays" array of a stay search into UserStay objects and delivers them to the
 * caller's listener as USERSTAYS_QUERY_CALLBACK.
 */
package com.ixnoria.user.content;

import com.ixnoria.user.callback.ALBaseNetworkHandler;
import com.ixnoria.user.callback.ALEventListener;
import com.ixnoria.user.content.data.ALEvents;
import com.ixnoria.user.content.data.UserStay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SearchUserStaysHandler extends ALBaseNetworkHandler {
	private ALPlaceManager manager;
	
	SearchUserStaysHandler(ALPlaceManager manager, ALEventListener callback) {
		super(callback);
		this.manager = manager;
	}

	@Override
	public final void onJsonResponse(JSONObject jsonData) {
		JSONArray staysJson = jsonData.optJSONArray("userstays");
		List<UserStay> staysList = new ArrayList<UserStay>();

		if (staysJson != null) {
			for (int i = 0; i < staysJson.length(); ++i) {
				try {
					UserStay stay = UserStay.deserializeFromJson(staysJson.getJSONObject(i));
					// Stays without a selected place are dropped, as are elements that fail to
					// parse; a missing array yields an empty list.
					if (stay.hasSelectedPlace()) staysList.add(stay);
				} catch (JSONException jsonException) {
					jsonException.printStackTrace();
				}
			}
		}

		notifyCallback(ALEvents.USERSTAYS_QUERY_CALLBACK, staysList);
	}
}
