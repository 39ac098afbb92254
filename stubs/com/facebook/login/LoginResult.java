/*
 * Stand-in for the Facebook SDK (a sign-in service that is not served and has no account on this
 * machine): a login never succeeds here, so no result is ever made.
 */
package com.facebook.login;

public final class LoginResult {
    private LoginResult() {
    }
}
