/*
 * Stand-in for the Facebook SDK (a sign-in service that is not served and has no account on this
 * machine): nobody is ever logged in, so there is no current token.
 */
package com.facebook;

public final class AccessToken {
    private final String token;

    private AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }
}
