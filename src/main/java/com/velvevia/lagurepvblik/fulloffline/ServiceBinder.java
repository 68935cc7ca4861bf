/*
 * Returned from a service's onBind, so a client in the same process can cast the IBinder and call
 * getService().
 */
package com.velvevia.lagurepvblik.fulloffline;

import android.os.Binder;

/**
 * Hands a bound client the service itself, so it can call the service's public methods.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
