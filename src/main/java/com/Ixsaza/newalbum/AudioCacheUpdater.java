package com.Ixsaza.newalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache file that is not the current one: the map
 * of AUDIO_CACHE_FILENAME (the registered one, else read from the file, else a new one) marks KEY
 * as kept and DOWNLOADED at PATH and is saved to that file. Broadcasts
 * AudioCacheUpdater.broadcast.SAVED or ERROR with the intent's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT) handed back.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.enterForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!"com.Ixsaza.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		String filename = intent.getStringExtra("com.Ixsaza.newalbum.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.Ixsaza.newalbum.extra.KEY");
		String result = "SAVED";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.load(this, filename);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(null);
				}
			}
			map.setKeep(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.setPath(key, intent.getStringExtra("com.Ixsaza.newalbum.extra.PATH"));
			map.save(this, filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.Ixsaza.newalbum.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.putExtras(intent));
	}
}
