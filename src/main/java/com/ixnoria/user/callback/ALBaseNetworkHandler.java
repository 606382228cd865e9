package com.ixnoria.user.callback;

import com.ixnoria.net.NetworkCallback;
import com.ixnoria.user.content.data.ALEvents;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base network request listener which supports callback notification.
 */
public abstract class ALBaseNetworkHandler implements NetworkCallback {

    /**
     * Callback handler notified by network event.
     */
    protected ALEventListener listener = null;

    /**
     * Constructor.
     */
    public ALBaseNetworkHandler(ALEventListener callback) {
        this.listener = callback;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMalformedURLException(Exception e) {
        // Both transport failures are reported as GENERAL_ERROR_CALLBACK, and the message may be
        // null.
        notifyCallback(ALEvents.GENERAL_ERROR_CALLBACK, e.getMessage());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onIOException(IOException e) {
        notifyCallback(ALEvents.GENERAL_ERROR_CALLBACK, e.getMessage());
    }

    /**
     * Notify the listener of the result of the request.
     * 
     * @param e
     *            type of the event that triggered this notification
     * @param obj
     *            extra information about the event
     */
    public void notifyCallback(ALEvents e, Object obj) {
        // Without a listener, notifications are dropped.
        if (this.listener != null) {
            this.listener.handleEvent(e, obj);
        }
    }

    /**
     * Process the response as a JSON object.
     */
    @Override
    public void onComplete(String response) {
        // The status check ignores case, and a missing status counts as an error. Parse failures
        // and exceptions thrown by onJsonResponse are caught here too and reported as
        // GENERAL_ERROR_CALLBACK.
        try {
            // Fetch the JSON response object
            JSONObject json = new JSONObject(response);

            // Check for the status
            if (json.optString("status", "error").equalsIgnoreCase("ok")) {
                // Process it!
                onJsonResponse(json);
            } else {
                // A missing message falls back to fixed text.
                String error = json.optString("message", "General Server Error!");
                notifyCallback(ALEvents.SERVER_ERROR_CALLBACK, error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyCallback(ALEvents.GENERAL_ERROR_CALLBACK, e.getMessage());
        }
    }

    /**
     * Notify the client application of the result of the request.
     * 
     * @param json
     *            JSON object contains the data/results received.
     */
    public abstract void onJsonResponse(JSONObject json) throws JSONException;
}
