package com.Ixsaza.newalbum;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, one a PendingIntent, so that no two of them overwrite each other. */
public final class RequestCodes
{
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes()
	{
	}

	public static int next()
	{
		return lastCode.incrementAndGet();
	}
}
