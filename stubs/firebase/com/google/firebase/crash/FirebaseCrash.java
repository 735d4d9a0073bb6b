// Stand-in for Firebase Crash Reporting (com.google.firebase.crash), which no registry here serves:
// log(String) passes the message to android.util.Log instead of a crash report.
package com.google.firebase.crash;

import android.util.Log;

/**
 * Keeps no state, so unlike Firebase, logged messages are never attached to a later crash report.
 */
public class FirebaseCrash {
    public static void log(String message) {
        Log.d("FirebaseCrash", message);
    }
}
