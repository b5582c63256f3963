package com.Ixsaza.newalbum;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is reached here, so the ad space stays empty and a session
 * restart has nothing to renew.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout)
	{
	}

	public static void restartSession()
	{
	}
}
