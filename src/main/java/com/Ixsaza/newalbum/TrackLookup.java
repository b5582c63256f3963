package com.Ixsaza.newalbum;

/**
 * A look-up of the track behind an audio item.
 */
public interface TrackLookup {
	/** Hears the track found, or an error message with its code. */
	interface Listener {
		void onTrackFound(Track track);
		void onLookupError(String message, int code);
	}
}
