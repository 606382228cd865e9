package com.ixnoria.net;

import android.os.Bundle;

import com.ixnoria.core.TrackingState;

public final class ApiClient {

    /** Server URL */
    private static final String IXNORIA_SERVER = "https://www.location-sdk.example";
    /** Server API URL */
    private static final String IXNORIA_API_SERVER = IXNORIA_SERVER + "/api";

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
    public final String post(String relativeURL, Bundle parameters, String httpMethod) {
        if (credential != null) {
            parameters.putString("userId", String.valueOf(credential.userId));
            parameters.putString("token", credential.token);
        }
        String fullURL = (relativeURL != null) ? IXNORIA_API_SERVER + relativeURL : IXNORIA_API_SERVER;
        return HttpHelper.request(fullURL, httpMethod, parameters);
    }
}
