/*
 * Holds one service object and returns it unchanged, so a caller in the same process can call it
 * directly.
 */
package com.melroto.amin;

import android.os.Binder;

/**
 * The binder a service hands to bound callers in the same process.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(final T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
