/*
 * Lets a client bound in the same process reach the service object directly through getService.
 */
package com.privatia.dev41191;

import android.os.Binder;

/**
 * Binder handing the bound service to a client in the same process.
 */
public class CacheBinder<T> extends Binder {
    private final T service;

    public CacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
