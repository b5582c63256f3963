package com.Ixsaza.newalbum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title and bitrate of an asset, through its file descriptor, with MediaMetadataRetriever.
 * Closes the descriptor when done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
	private final FileMetadataTask.TaskListener listener;

	public AssetMetadataTask(FileMetadataTask.TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected Track doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return FileMetadataTask.read(retriever);
		} catch (RuntimeException e) {
			// The asset cannot be read
			return null;
		} finally {
			FileMetadataTask.release(retriever);
			try {
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(Track track) {
		listener.onFinished(track);
	}
}
