/*
 * Stand-in for the Facebook SDK (a sign-in service that is not served and has no account on this machine).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
