package com.Ixsaza.newalbum;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	/** A 200 x 100 image measured in a 400 x 300 box, with the given attributes. */
	private AspectRatioImageView measure(String orientation, String widthRatio)
	{
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
			.addAttribute(R.attr.orientation, orientation).addAttribute(R.attr.parentWidthRatio, widthRatio)
			.addAttribute(R.attr.parentId, "@id/recycler").build());
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		view.setPadding(10, 0, 10, 0);
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(R.id.recycler);
		parent.setLayoutParams(new FrameLayout.LayoutParams(320, 600));
		parent.addView(view);
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void sizesFromItsAttributes()
	{
		// Width: 380 px left after padding give a height of 190
		AspectRatioImageView view = measure("width", "1");
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(190, view.getMeasuredHeight());
		// Height: 300 px give a width of 600 plus the padding
		assertEquals(620, measure("height", "1").getMeasuredWidth());
		// Both: scaled to fit inside the box, padding added back
		view = measure("width|height", "1");
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(190, view.getMeasuredHeight());
		// Half of the 320 px ancestor, less padding, limits both sizes
		view = measure("width|height", "0.5");
		assertEquals(160, view.getMeasuredWidth());
		assertEquals(70, view.getMeasuredHeight());
	}
}
