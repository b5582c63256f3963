package com.Ixsaza.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	public static int getAttrColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** The style resource that a theme attribute names, or 0. */
	public static int getThemeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour. */
	public static int getForegroundColor(Context context)
	{
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/** The active colour faded by the theme's disabled alpha. */
	public static int getInactiveColor(Context context, int activeColor)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		return (activeColor & 0x00FFFFFF) | (Math.round(alpha * (activeColor >>> 24)) << 24);
	}
}
