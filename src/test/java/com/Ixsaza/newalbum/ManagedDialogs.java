package com.Ixsaza.newalbum;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part (robolectric.properties): Android's own managed dialogs, prepared on every show, dismissed with
 * the activity, saved and restored across a rotation; Robolectric's ShadowActivity keeps them in a map that does none of that.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity
{
	@Implementation
	protected boolean showDialog(int id, Bundle args)
	{
		return reflector(Real.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void showDialog(int id)
	{
		reflector(Real.class, realActivity).showDialog(id);
	}

	@Implementation
	protected void dismissDialog(int id)
	{
		reflector(Real.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id)
	{
		reflector(Real.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Real
	{
		@Direct boolean showDialog(int id, Bundle args);
		@Direct void showDialog(int id);
		@Direct void dismissDialog(int id);
		@Direct void removeDialog(int id);
	}
}
