/*
 * Reports a finished user stay deletion to the listener with a null result; the reply body is not
 * read.
 */
package com.ixnoria.user.content;

import com.ixnoria.user.callback.ALBaseNetworkHandler;
import com.ixnoria.user.callback.ALEventListener;
import com.ixnoria.user.content.data.ALEvents;

import org.json.JSONObject;

final class DeleteUserStayHandler extends ALBaseNetworkHandler {
	private ALPlaceManager manager;

	DeleteUserStayHandler(ALPlaceManager manager, ALEventListener callback) {
		super(callback);
		this.manager = manager;
	}

	@Override
	public final void onJsonResponse(JSONObject jsonData) {
		notifyCallback(ALEvents.DELETE_USERSTAY_CALLBACK, null);
	}
}
