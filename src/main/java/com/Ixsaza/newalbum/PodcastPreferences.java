package com.Ixsaza.newalbum;

import android.content.Context;

/** The app's playback preferences. */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/** The app offers one media mode, streaming. */
	public static MediaMode getMediaMode(Context context)
	{
		return MediaMode.STREAM;
	}
}
