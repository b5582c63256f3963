package com.Ixsaza.newalbum;

/**
 * A track's artist, album and year.
 */
public class TrackMetadata {
	public String artist;
	public String album;
	public String year;
}
