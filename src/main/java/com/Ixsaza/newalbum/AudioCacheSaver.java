package com.Ixsaza.newalbum;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered with AudioCacheService under extra FILENAME into the app's private file
 * of that name, and broadcasts AudioCacheSaver.broadcast.SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * For a service started through startForegroundService: from O on it must enter the foreground
	 * for each start. The notification goes when the service stops.
	 */
	static void enterForeground(Service service)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			service.startForeground(R.id.audio_cache_notification,
					new NotificationCompat.Builder(service, "audio_cache")
							.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
							.setSmallIcon(android.R.drawable.stat_sys_download_done)
							.build());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		enterForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.Ixsaza.newalbum.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		try
		{
			if (map != null)
			{
				map.save(this, filename);
				result = "SAVED";
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.Ixsaza.newalbum.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Ixsaza.newalbum.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
