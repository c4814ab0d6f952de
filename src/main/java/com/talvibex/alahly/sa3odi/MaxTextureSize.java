package com.talvibex.alahly.sa3odi;

/**
 * The largest bitmap the GPU accepts, as a hardware-accelerated canvas last reported it; 0 while
 * unknown.
 */
public final class MaxTextureSize {
	/**
	 * Volatile, so a size written on one thread is seen on others.
	 */
	static volatile int maxWidth;
	static volatile int maxHeight;

	private MaxTextureSize() {
	}
}
