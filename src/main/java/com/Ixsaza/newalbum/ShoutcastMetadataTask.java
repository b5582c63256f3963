package com.Ixsaza.newalbum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a Shoutcast stream's status page, "7.html" at the root of the stream's server. Its body holds
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate and song title,
 * separated by commas.
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {
	/** Hears the track read from the page (null when the server could not be reached), or the link of a page that does not parse. */
	public interface TaskListener {
		void onFinished(Track track);
		void onBadHtml(String link);
	}

	private final TaskListener listener;
	private String link;
	private boolean badHtml;

	public ShoutcastMetadataTask(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected Track doInBackground(String... links) {
		link = links[0];
		String html;
		try {
			URLConnection connection = new URL(new URL(link), "/7.html").openConnection();
			// Shoutcast servers send the status page to browsers only, and the stream to anything else
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				html = out.toString("UTF-8");
			}
		} catch (IOException e) {
			// No page: the dialog shows the item alone, and the link may be tried again
			return null;
		}
		Track track = parse(html);
		badHtml = track == null;
		return track;
	}

	@Override
	protected void onPostExecute(Track track) {
		if (badHtml) {
			listener.onBadHtml(link);
		} else {
			listener.onFinished(track);
		}
	}

	/**
	 * Parses a status page, such as "<html><body>3,1,10,100,2,128,Artist - Song, live</body></html>".
	 * @param html - the page.
	 * @return the track, or null when the page does not hold the seven values.
	 */
	static Track parse(String html) {
		// The title comes last and may hold commas itself
		String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7) {
			return null;
		}
		try {
			Track track = new Track(values[6].trim());
			track.currentListeners = Integer.parseInt(values[0].trim());
			track.status = Integer.parseInt(values[1].trim());
			track.peakListeners = Integer.parseInt(values[2].trim());
			track.maxListeners = Integer.parseInt(values[3].trim());
			track.uniqueListeners = Integer.parseInt(values[4].trim());
			track.bitrate = Integer.parseInt(values[5].trim());
			return track;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
