/*
 * Stand-in for the Facebook SDK (a sign-in service that is not served and has no account on this machine):
 * why a Graph request gave no data.
 */
package com.facebook;

public final class FacebookRequestError {
    private final String userMessage;

    FacebookRequestError(String userMessage) {
        this.userMessage = userMessage;
    }

    public String getErrorUserMessage() {
        return userMessage;
    }
}
