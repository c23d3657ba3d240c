package com.mivorio.dev686881.app882918;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service's onBind returns. The bound client reads the service back from serviceRef;
 * the weak reference keeps a binder held elsewhere from keeping the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
