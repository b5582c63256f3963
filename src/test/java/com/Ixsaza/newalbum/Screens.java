/*
 * Builds a plain-text picture of the album screen: toolbar title, track title, current and total
 * time, then one line per visible row of the track list, with title and description.
 */
package com.Ixsaza.newalbum;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

/** What the album screen shows, as text. */
final class Screens
{
	private Screens()
	{
	}

	static String text(Audio604334 screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String describe(Audio604334 screen)
	{
		StringBuilder out = new StringBuilder("Toolbar: ").append(screen.getSupportActionBar().getTitle())
			.append("\nTrack: ").append(text(screen, R.id.track_title))
			.append("\nTime: ").append(text(screen, R.id.time_current)).append(" / ").append(text(screen, R.id.time_total));
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Rows are read only after Host.idle. getChildCount counts attached row views, not adapter
		// items, so only rows laid out by then are listed.
		Host.idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.append("\nRow ").append(i + 1).append(": ")
				.append(((TextView) list.getChildAt(i).findViewById(R.id.track_item_title)).getText()).append(" - ")
				.append(((TextView) list.getChildAt(i).findViewById(R.id.track_item_description)).getText());
		}
		return out.toString();
	}
}
