package com.ixnoria.user.content.data;

/**
 * Categories of a place that a user creates; the server receives the ordinal.
 */
public enum PlaceCategory {
	GENERIC
}
