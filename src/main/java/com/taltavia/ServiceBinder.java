package com.taltavia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients, who read it through {@link #serviceReference}.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
