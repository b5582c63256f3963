package com.Ixsaza.newalbum;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title and bitrate of a file path or a remote link with MediaMetadataRetriever.
 */
public class FileMetadataTask extends MetadataTask<String> {
	/** Hears the track read, or null when the source could not be read. */
	public interface TaskListener {
		void onFinished(Track track);
	}

	private final TaskListener listener;

	public FileMetadataTask(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected Track doInBackground(String... links) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A remote link is only read through the call that takes headers
			if (links[0].matches("https?://.*")) {
				retriever.setDataSource(links[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(links[0]);
			}
			return read(retriever);
		} catch (RuntimeException e) {
			// The source cannot be read
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Track track) {
		listener.onFinished(track);
	}

	/**
	 * @param retriever - a retriever whose data source is set.
	 * @return the track with the source's title and bitrate (kbps).
	 */
	static Track read(MediaMetadataRetriever retriever) {
		Track track = new Track(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (bitrate != null) {
			track.bitrate = Integer.parseInt(bitrate) / 1000;
		}
		return track;
	}

	/** Frees the retriever's native resources. */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
