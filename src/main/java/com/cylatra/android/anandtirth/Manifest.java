/*
 * Holds the fully qualified permission names for the app's C2D message and Maps receive
 * permissions.
 */
package com.cylatra.android.anandtirth;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.cylatra.android.anandtirth.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.cylatra.android.basenotifierapp.permission.MAPS_RECEIVE";
    }
}
