/*
 * Stand-in for the Facebook SDK (a sign-in service that is not served and has no account on this machine).
 */
package com.facebook;

public final class GraphResponse {
    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
