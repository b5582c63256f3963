package com.Ixsaza.newalbum;

import android.content.Context;
import android.content.res.Resources;

/** The titles of the app's screens, by their index in the activity class array. */
public final class ActivityTitles
{
	private ActivityTitles()
	{
	}

	/** The string "<class>_activity_title" of the screen at that index, or the app's name. */
	public static String getTitle(Context context, int index)
	{
		Resources resources = context.getResources();
		String[] classes = resources.getStringArray(R.array.activity_000_classes);
		int id = index >= 0 && index < classes.length
			? resources.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName()) : 0;
		return context.getString(id != 0 ? id : R.string.app_name);
	}
}
