package com.Ixsaza.newalbum;

/**
 * What a client may ask of the audio cache, and the listener told of status changes.
 */
public interface AudioCacheControl
{
	/** Deletes the downloaded file of the link; false when nothing could be done. */
	boolean delete(String sourcePath);

	interface AudioStatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
