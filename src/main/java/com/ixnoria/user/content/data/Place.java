package com.ixnoria.user.content.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place as the server describes it.
 */
public class Place {
	private long id;
	private String name;
	private String category;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	public static Place deserializeFromJson(JSONObject json) throws JSONException {
		Place place = new Place();
		place.id = json.getLong("id");
		place.name = json.getString("name");
		place.category = json.getString("category");
		return place;
	}
}
