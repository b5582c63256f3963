package com.Ixsaza.newalbum;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps its context for the static helpers that have none of their own
 * (NetworkUtils, AudioCacheMap's folder), since it starts before any activity or service.
 */
public class NewAlbumApplication extends Application
{
	static Context context;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = this;
	}
}
