package com.dev.app.hamada.hilal;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands to its clients: a reference back to the service. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
