/*
 * Null-safe equality: both null are equal, else a.equals(b) decides.
 */
package com.talvibex.alahly.sa3odi;

public final class ObjectUtils {
	private ObjectUtils() {
	}

	static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
