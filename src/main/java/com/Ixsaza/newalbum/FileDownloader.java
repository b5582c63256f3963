package com.Ixsaza.newalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, and reports through local
 * broadcasts (FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that
 * carry back the download intent's extras. A CANCEL with FROM_URI stops that download, running or
 * queued; it is handled in onStartCommand, because the queue waits for the running download.
 */
public class FileDownloader extends IntentService
{
	private static final String PREFIX = "com.Ixsaza.newalbum.FileDownloader.";
	private static final String EXTRA = "com.Ixsaza.newalbum.extra.";

	/** The links queued or downloading, each mapped to true once a CANCEL names it. */
	private final ConcurrentMap<String, Boolean> downloads = new ConcurrentHashMap<String, Boolean>();
	private LocalBroadcastManager broadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String from = intent.getStringExtra(EXTRA + "FROM_URI");
		if (from != null)
		{
			if ((PREFIX + "action.CANCEL").equals(intent.getAction()))
			{
				downloads.replace(from, true);
			}
			else
			{
				downloads.put(from, false);
			}
		}
		// CANCEL is queued too, so that the service stops once the queue is empty.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String from = intent.getStringExtra(EXTRA + "FROM_URI");
		if (from != null && !(PREFIX + "action.CANCEL").equals(intent.getAction()))
		{
			download(intent, from);
			downloads.remove(from);
		}
	}

	private boolean isCancelled(String from)
	{
		return Boolean.TRUE.equals(downloads.get(from));
	}

	/** The broadcast FileDownloader.broadcast.ACTION with the download intent's extras. */
	private Intent broadcast(String action, Intent download)
	{
		Intent intent = new Intent(PREFIX + "broadcast." + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent.putExtras(download);
	}

	/** A refused, failed or cancelled download leaves no file behind. */
	private void download(Intent intent, String from)
	{
		if (!isCancelled(from))
		{
			broadcastManager.sendBroadcast(broadcast("DOWNLOADING", intent));
			File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
			String error;
			try
			{
				error = fetch(intent, from, file);
			}
			catch (IOException e)
			{
				error = e.toString();
			}
			if (error == null && !isCancelled(from))
			{
				broadcastManager.sendBroadcast(broadcast("DOWNLOADED", intent));
				return;
			}
			file.delete();
			if (!isCancelled(from))
			{
				broadcastManager.sendBroadcast(broadcast("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", error));
				return;
			}
		}
		broadcastManager.sendBroadcast(broadcast("CANCELLED", intent));
	}

	/**
	 * Copies the answer into the file until it ends or the download is cancelled. Gives the error
	 * message of an answer that is not OK or whose type is unacceptable, else null.
	 */
	private String fetch(Intent intent, String from, File file) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
		try
		{
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				return getString(R.string.download_failed_http, code);
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// "text/html; charset=utf-8" counts as "text/html"
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				return getString(R.string.download_refused_type, type);
			}
			long total = connection.getContentLength();
			long done = 0;
			long lastProgress = 0;
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				for (int n; !isCancelled(from) && (n = in.read(buffer)) != -1; )
				{
					out.write(buffer, 0, n);
					done += n;
					// At most four progress broadcasts a second
					long now = System.currentTimeMillis();
					if (now - lastProgress >= 250)
					{
						lastProgress = now;
						broadcastManager.sendBroadcast(broadcast("PROGRESS", intent)
								.putExtra(EXTRA + "PROGRESS_BYTES", done)
								.putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
			return null;
		}
		finally
		{
			connection.disconnect();
		}
	}
}
