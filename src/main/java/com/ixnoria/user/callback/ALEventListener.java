package com.ixnoria.user.callback;

import com.ixnoria.user.content.data.ALEvents;

/**
 * Interface for receiving the results of the SDK's requests.
 */
public interface ALEventListener {
	/**
	 * @param event
	 *            what the result is about
	 * @param data
	 *            the result, or the error message
	 */
	void handleEvent(ALEvents event, Object data);
}
