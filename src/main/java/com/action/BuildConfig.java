package com.action;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
