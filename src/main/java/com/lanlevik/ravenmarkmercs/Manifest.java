/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package com.lanlevik.ravenmarkmercs;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.lanlevik.ravenmarkmercs.permission.C2D_MESSAGE";
	}
}
