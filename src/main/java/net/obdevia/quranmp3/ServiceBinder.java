/*
 * Hands a bound service to clients by weak reference, so a held binder never keeps the service
 * reachable.
 */
package net.obdevia.quranmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services: it gives the caller the service itself.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
