package com.Ixsaza.newalbum;

/**
 * One entry of the audio cache map: the state of a track's download.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	/** True while the downloaded file is kept in the cache folder. */
	public boolean keep;
	/** Name of the file in the cache folder, "" when there is none. */
	public String filename = "";
	public CacheStatus status = CacheStatus.NONE;
	/** The playback position kept for the track; "reset position" sets it to 0. */
	public int progress;

	/** A new entry with no file and status NONE, for a link the map does not hold. */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
