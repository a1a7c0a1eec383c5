package com.LorriTix;

import android.os.Binder;

/**
 * The Binder a service returns from onBind: it gives a bound client (in this process) the service.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
