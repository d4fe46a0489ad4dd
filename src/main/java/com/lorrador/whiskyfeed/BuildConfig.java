package com.lorrador.whiskyfeed;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
