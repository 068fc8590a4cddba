package com.lanlevik.ravenmarkmercs;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
