package com.velsaza.newalbum;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * <p>The binder a local service returns from onBind. A client in the same process gets the
 * service itself from {@link #serviceRef}.</p>
 */
public class LocalBinder<T> extends Binder {
	/**
	 * Weak, so a client holding the binder does not keep a destroyed service alive. get() then
	 * returns null.
	 */
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
