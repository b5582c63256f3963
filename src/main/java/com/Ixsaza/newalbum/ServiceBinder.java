package com.Ixsaza.newalbum;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to the clients of a local service; it holds the service weakly. */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
