package com.Ixsaza.newalbum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's layout, sets up the toolbar from the theme, and offers up
 * navigation to the parent screen named in the screen's parent class array.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Tells whether a screen has a parent screen to navigate up to. */
	public static class ParentChecker
	{
		/**
		 * A parent is reachable when the screen's parent class array names an activity of this app other than the
		 * screen itself.
		 * @param navigationStyle - the style of the up navigation; every style navigates the same way here.
		 */
		public boolean isReachable(Activity activity, String navigationStyle)
		{
			return getParentClass(activity) != null;
		}

		static Class<?> getParentClass(Activity activity)
		{
			if (activity instanceof AndromoActivity) {
				for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
					String className = activity.getPackageName() + '.' + name;
					if (!className.equals(activity.getClass().getName())) {
						try {
							return Class.forName(className);
						} catch (ClassNotFoundException e) {
							// Not a screen of this app
						}
					}
				}
			}
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbar != null && toolbarTheme != 0) {
				int color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				toolbar.setTitleTextColor(color);
			}
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null && isParentReachable()) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	/** Tells the screen the toolbar's colour once its views are built. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
		}
	}

	protected void setToolbarTitle(int titleResId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		} else {
			setTitle(titleResId);
		}
	}

	/**
	 * Finishes the options menu that the screen has inflated.
	 * @param isDetail - whether the screen shows one item of a list; no menu item depends on it here.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent(this, ParentChecker.getParentClass(this));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Loads the screen's ad once the screen is up; the screen adds its own ad. */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * The toolbar's colour is known.
	 * @param startColor - the toolbar's colour, or -1 for none.
	 * @param defaultColor - the colour for the controls, or -1 to take it from the toolbar theme.
	 */
	protected void onToolbarSwatchReady(int startColor, int defaultColor)
	{
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	/** Sets the screen's layout; called before the screen looks up its views. */
	protected abstract void setContentView();
}
