package com.ixnoria.net;

import android.os.Bundle;

import com.ixnoria.core.TrackingState;

public final class ApiClient {

    /** Server URL, unless the system property ixnoria.server names another */
    private static final String IXNORIA_SERVER = "https://www.location-sdk.example";

    private TrackingState credential;


    public ApiClient(TrackingState cred) {
        this.credential = cred;
    }

    public ApiClient() {
    }

    /**
     * With a credential, userId and token are written into the caller's Bundle, which therefore
     * must not be null. A null relativeURL targets the API root.
     */
    public final String request(String relativeURL, Bundle parameters, String httpMethod) {
        if (credential != null) {
            parameters.putString("userId", String.valueOf(credential.userId));
            parameters.putString("token", credential.token);
        }
        String apiServer = System.getProperty("ixnoria.server", IXNORIA_SERVER) + "/api";
        String fullURL = (relativeURL != null) ? apiServer + relativeURL : apiServer;
        return HttpHelper.request(fullURL, httpMethod, parameters);
    }
}
