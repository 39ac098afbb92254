/*
 * Stand-in for the Facebook SDK (a sign-in service that is not served and has no account on this
 * machine): login here never opens an activity, so no activity result is the manager's to handle.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
