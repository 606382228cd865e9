/*
 * Builds a list of candidate places from the "candidates" array of a reply and hands it to the
 * caller's listener as USERSTAY_CANDIDATES_CALLBACK.
 */
package com.ixnoria.user.content;

import com.ixnoria.user.callback.ALBaseNetworkHandler;
import com.ixnoria.user.callback.ALEventListener;
import com.ixnoria.user.content.data.ALEvents;
import com.ixnoria.user.content.data.Place;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CandidatesHandler extends ALBaseNetworkHandler {
	private ALPlaceManager manager;
	
	CandidatesHandler(ALPlaceManager manager, ALEventListener callback) {
		super(callback);
		this.manager = manager;
	}

	@Override
	public final void onJsonResponse(JSONObject jsonData) {
		JSONArray candidatesJson = jsonData.optJSONArray("candidates");
		List<Place> candidates = new ArrayList<Place>();

		// A missing array gives an empty list, and an element that fails to parse is skipped while
		// the rest are kept.
		if (candidatesJson != null) {
			for (int i = 0; i < candidatesJson.length(); ++i) {
				try {
					candidates.add(Place.deserializeFromJson(candidatesJson.getJSONObject(i)));
				} catch (JSONException jsonException) {
					jsonException.printStackTrace();
				}
			}
		}

		notifyCallback(ALEvents.USERSTAY_CANDIDATES_CALLBACK, candidates);
	}
}
