package com.ixnoria.net;

import java.io.IOException;

/**
 * Receives the outcome of a NetworkClient request.
 */
public interface NetworkCallback {
    void onComplete(String response);

    void onMalformedURLException(Exception e);

    void onIOException(IOException e);
}
