/*
 * Stand-in for the Facebook SDK (a sign-in service that is not served and has no account on this machine).
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
