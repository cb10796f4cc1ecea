/*
 * Wraps a service in a Binder so that clients in the same process can reach the service object
 * directly.
 */
package com.mivorio.dev800077.app987176;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands the bound service to its clients.
 * The service is held weakly, so a binder kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    /**
     * get() returns null once the service has been collected, so clients must check the result
     * before using it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
