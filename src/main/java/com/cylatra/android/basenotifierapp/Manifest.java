/*
 * Holds permission name strings as constants, one for maps receiving and one for cloud-to-device
 * messages.
 */
package com.cylatra.android.basenotifierapp;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "com.androidmapsextensions.permission.MAPS_RECEIVE";
		public static final String C2D_MESSAGE = "com.cylatra.android.basenotifierapp.permission.C2D_MESSAGE";
	}
}
