/*
 * Resets Parse between tests so that the next application start can initialize it again.
 */
package com.parse;

/**
 * Parse refuses a second initialize in one JVM, and RedBitApp initialises it before every test.
 * Its command cache was never started here, so it is dropped rather than stopped.
 */
public class ParseReset {

	public static void destroy() {
		Parse.eventuallyQueue = null;
		Parse.destroy();
	}
}
