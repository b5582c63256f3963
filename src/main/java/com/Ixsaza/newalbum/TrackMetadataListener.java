package com.Ixsaza.newalbum;

/**
 * Hears the metadata retrieved for a track, or null when there is none.
 */
public interface TrackMetadataListener {
	void onMetadataRetrieved(TrackMetadata metadata);
}
