package com.ixnoria.net;

import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Runs ApiClient requests off the caller's thread and hands the outcome to a NetworkCallback.
 */
public final class NetworkClient {
    private final ApiClient client;

    public NetworkClient(ApiClient client) {
        this.client = client;
    }

    public void request(final String url, final Bundle params, final String method, final NetworkCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    response = client.request(url, params, method);
                } catch (Exception e) {
                    // HttpHelper rethrows its IOExceptions unchecked.
                    if (e instanceof MalformedURLException) {
                        callback.onMalformedURLException(e);
                    } else if (e instanceof IOException) {
                        callback.onIOException((IOException) e);
                    } else {
                        throw (RuntimeException) e;
                    }
                    return;
                }
                callback.onComplete(response);
            }
        }).start();
    }
}
