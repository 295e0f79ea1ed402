package com.brametia.scaryringtonestodays;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It only holds a weak reference to the service,
 * so a bound client does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check before use.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
