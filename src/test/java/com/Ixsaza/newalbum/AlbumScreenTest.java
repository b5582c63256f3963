/*
 * Opens the album screen through the test host and compares its text description: the toolbar, an
 * empty track line, zero times, then one row per track built from the two string arrays in order.
 */
package com.Ixsaza.newalbum;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest
{
	@Test
	public void opensWithControlsAndOneRowPerTrack()
	{
		Audio604334 screen = Host.open(new Intent(Intent.ACTION_MAIN)).get();
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Rows appear only after startup work on loopers and services has run, so this waits for
		// at least one; without it the description could hold no rows.
		Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
		String[] titles = screen.getResources().getStringArray(R.array.Audio604334_track_titles);
		String[] descriptions = screen.getResources().getStringArray(R.array.Audio604334_track_descriptions);
		StringBuilder expected = new StringBuilder("Toolbar: New Album\nTrack: No track\nTime: 0:00 / 0:00");
		for (int i = 0; i < titles.length; i++) {
			expected.append("\nRow ").append(i + 1).append(": ").append(titles[i]).append(" - ").append(descriptions[i]);
		}
		assertEquals(expected.toString(), Screens.describe(screen));
	}
}
