/*
 * Stand-in for Google Analytics' logger (see GoogleAnalytics): keeps the level it is given.
 */
package com.google.android.gms.analytics;

public class Logger {

	public static class LogLevel {
		public static final int ERROR = 3;
	}

	private int logLevel;

	public void setLogLevel(int level) {
		logLevel = level;
	}
}
