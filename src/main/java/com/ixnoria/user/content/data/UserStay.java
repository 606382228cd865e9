package com.ixnoria.user.content.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stay of the user as the server computed it; times are in seconds, the centroid in degrees x 1e6.
 */
public class UserStay {
	private long id;
	private long startTime;
	private int centroidLatE6;
	private int centroidLngE6;
	private Place selectedPlace;

	public long getId() {
		return id;
	}

	public long getStartTime() {
		return startTime;
	}

	public int getCentroidLatE6() {
		return centroidLatE6;
	}

	public int getCentroidLngE6() {
		return centroidLngE6;
	}

	public Place getSelectedPlace() {
		return selectedPlace;
	}

	public boolean hasSelectedPlace() {
		return selectedPlace != null;
	}

	/**
	 * selectedPlace is absent when the stay has none.
	 */
	public static UserStay deserializeFromJson(JSONObject json) throws JSONException {
		UserStay stay = new UserStay();
		stay.id = json.getLong("id");
		stay.startTime = json.getLong("startTime");
		stay.centroidLatE6 = json.getInt("centroidLatE6");
		stay.centroidLngE6 = json.getInt("centroidLngE6");
		JSONObject place = json.optJSONObject("selectedPlace");
		if (place != null) {
			stay.selectedPlace = Place.deserializeFromJson(place);
		}
		return stay;
	}
}
