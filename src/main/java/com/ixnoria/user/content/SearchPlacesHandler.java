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

final class SearchPlacesHandler extends ALBaseNetworkHandler {
	private ALPlaceManager manager;

	SearchPlacesHandler(ALPlaceManager manager, ALEventListener callback) {
		super(callback);
		this.manager = manager;
	}

	/**
	 * Places that fail to parse are skipped, and a missing array yields an empty list. The list
	 * keeps the server's order.
	 */
	@Override
	public final void onJsonResponse(JSONObject jsonData) {
		JSONArray placesJson = jsonData.optJSONArray("places");
		List<Place> places = new ArrayList<Place>();

		if (placesJson != null) {
			for (int i = 0; i < placesJson.length(); ++i) {
				try {
					places.add(Place.deserializeFromJson(placesJson.getJSONObject(i)));
				} catch (JSONException jsonException) {
					jsonException.printStackTrace();
				}
			}
		}

		notifyCallback(ALEvents.PLACES_QUERY_CALLBACK, places);
	}
}
