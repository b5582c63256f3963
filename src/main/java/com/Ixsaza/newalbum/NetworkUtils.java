package com.Ixsaza.newalbum;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's ConnectivityManager.
 */
public final class NetworkUtils
{
	private static ConnectivityManager connectivity()
	{
		return (ConnectivityManager) NewAlbumApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** True when the device has a connected network. */
	public static boolean isNetworkAvailable()
	{
		NetworkInfo info = connectivity().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** True when the device is connected and its network is not metered (Wi-Fi, for example). */
	public static boolean isOnUnmeteredNetwork()
	{
		return isNetworkAvailable() && !connectivity().isActiveNetworkMetered();
	}
}
