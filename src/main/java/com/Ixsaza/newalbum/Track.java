package com.Ixsaza.newalbum;

/**
 * What a metadata task found out about a track: its title, and for a Shoutcast stream the server's status.
 */
public class Track {
	/** The shared track that stands for "nothing known". */
	private static final Track EMPTY = new Track("");

	/** Shoutcast stream status: 1 when the stream is up, 0 when it is down. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** Bitrate in kbps. */
	public int bitrate;
	private final String title;

	/** @param title - the track's title; null counts as "". */
	Track(String title) {
		this.title = title != null ? title : "";
	}

	/** @return the shared empty track. */
	public static Track empty() {
		return EMPTY;
	}

	/** @return the title, never null. */
	public String getTitle() {
		return title;
	}
}
