package com.Ixsaza.newalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file named by extra FILENAME into a new map, registers it with
 * AudioCacheService under that name, and broadcasts AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE handed back.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.Ixsaza.newalbum.extra.FILENAME");
		String result = "LOADED";
		try
		{
			AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.Ixsaza.newalbum.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Ixsaza.newalbum.extra.FILENAME", filename);
		broadcast.putExtra("com.Ixsaza.newalbum.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.Ixsaza.newalbum.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
