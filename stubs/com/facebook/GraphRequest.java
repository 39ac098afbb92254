/*
 * Stand-in for the Facebook SDK (a sign-in service that is not served and has no account on this
 * machine): the Graph API cannot be reached, so a request completes at once with no data and an error.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public final class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        // The fields asked for are never fetched here.
    }

    public void executeAsync() {
        String message = accessToken == null ? "Not logged in to Facebook" : "Facebook cannot be reached";
        callback.onCompleted(null, new GraphResponse(new FacebookRequestError(message)));
    }
}
