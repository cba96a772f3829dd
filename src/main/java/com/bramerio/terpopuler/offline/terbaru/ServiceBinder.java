package com.bramerio.terpopuler.offline.terbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands the bound service to its clients. The reference is weak so a client
 * holding the binder does not keep a destroyed service alive; get() may return null.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
