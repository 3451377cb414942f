package com.calvira.djsiulakimilakuoffline;

import android.os.Binder;

/**
 * Hands a bound client the service itself; the service runs in the client's process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        // The binder holds the object itself, so a client must run in the same process to use it.
        return service;
    }
}
