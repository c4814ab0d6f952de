package com.talvibex.alahly.sa3odi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; it holds the service weakly so a bound client
 * never keeps a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * get() returns null once the service has been collected, so callers must check.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
