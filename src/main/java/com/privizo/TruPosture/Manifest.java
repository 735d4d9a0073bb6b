/*
 * Holds the app's C2D_MESSAGE permission name as a constant for lookup in code.
 */
package com.privizo.TruPosture;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.privizo.truposture.permission.C2D_MESSAGE";
    }
}
