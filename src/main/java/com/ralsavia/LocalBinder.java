/*
 * Only a WeakReference to the service is held, so a client calls serviceReference.get() and must
 * handle null once the service has been collected.
 */
package com.ralsavia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's own services to clients in the same process. The reference is
 * weak, so a bound client does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
