/*
 * Pairs an event type with an untyped payload.
 */
package com.ixnoria.core.model;

public final class SensorEvent2 {

	public EventType type = EventType.UNKNOWN;

	public Object payload;

	public SensorEvent2(EventType type, Object payload) {
		this.type = type;
		this.payload = payload;
	}
}
