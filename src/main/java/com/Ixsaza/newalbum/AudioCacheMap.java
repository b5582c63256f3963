package com.Ixsaza.newalbum;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a track's link (the key) to its cache entry. Downloaded files lie in one folder of the
 * app's cache directory, and an entry keeps only its file's name. The map may be used from several
 * threads: the saver writes it while the service changes it.
 */
public class AudioCacheMap
{
	public interface CacheChangeListener
	{
		void onDeleteResult(String key, String filePath, boolean success);
	}

	/** An empty map, which the service replaces with one of its own. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	/** Told the result of each file deletion the map makes (in mergeFrom). */
	public CacheChangeListener changeListener;
	/** Told every status set through setStatus. */
	public AudioCacheControl.AudioStatusListener statusListener;

	public AudioCacheMap(CacheChangeListener changeListener)
	{
		this.changeListener = changeListener;
	}

	/** The key's entry, added (status NONE) when there is none. */
	private synchronized CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	/** The key's entry, or a new empty one (not added) when there is none. */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheStatus getStatus(String key)
	{
		return getItem(key).status;
	}

	/** Sets the key's status and tells statusListener. */
	public void setStatus(String key, CacheItem.CacheStatus status)
	{
		item(key).status = status;
		AudioCacheControl.AudioStatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	}

	public void setKeep(String key, boolean keep)
	{
		item(key).keep = keep;
	}

	public void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	/** Records the key's file, which lies in the cache folder, by its name. */
	public void setPath(String key, String path)
	{
		item(key).filename = new File(path).getName();
	}

	/** True when the key's file is kept, or has been downloaded and not yet checked. */
	public boolean isDownloaded(String key)
	{
		CacheItem item = getItem(key);
		return item.keep || item.status == CacheItem.CacheStatus.DOWNLOADED;
	}

	/**
	 * The path of the key's file in the cache folder. A name that is no entry's key (such as an
	 * entry's filename) gives the file of that name in the folder.
	 */
	public String getFilePath(String key)
	{
		CacheItem item = getItem(key);
		return new File(getDirectory(), item.filename.length() > 0 ? item.filename : key).getPath();
	}

	/** The folder "audio" in the app's cache directory. */
	public String getDirectory()
	{
		return new File(NewAlbumApplication.context.getCacheDir(), "audio").getPath();
	}

	/** A path in the cache folder for the link: the link's hash and its last path segment. */
	public String generatePath(String link)
	{
		return new File(getDirectory(), Integer.toHexString(link.hashCode()) + "_" + AudioItem.getFilename(link)).getPath();
	}

	/**
	 * Takes in the other map's entries, which replace this map's ones, except that a kept download
	 * is not replaced by an entry that is not kept. A kept file replaced by another kept file is
	 * deleted, and the result told to changeListener.
	 */
	public synchronized void mergeFrom(AudioCacheMap other)
	{
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				String key = entry.getKey();
				CacheItem theirs = entry.getValue();
				CacheItem mine = items.get(key);
				if (mine != null && mine.keep)
				{
					if (!theirs.keep)
					{
						continue;
					}
					if (mine.filename.length() > 0 && !mine.filename.equals(theirs.filename))
					{
						deleteFile(key, getFilePath(key));
					}
				}
				items.put(key, theirs);
			}
		}
	}

	private void deleteFile(final String key, final String filePath)
	{
		new FileDeleteTask(
				new FileDeleteTask.DeleteCallback()
				{
					@Override
					public void onResult(boolean result)
					{
						CacheChangeListener listener = changeListener;
						if (listener != null)
						{
							listener.onDeleteResult(key, filePath, result);
						}
					}
				}
		).execute(filePath);
	}

	/** Writes the entries to the app's private file of that name. */
	void save(Context context, String filename) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
		{
			synchronized (this)
			{
				out.writeInt(items.size());
				for (Map.Entry<String, CacheItem> entry : items.entrySet())
				{
					CacheItem item = entry.getValue();
					out.writeUTF(entry.getKey());
					out.writeBoolean(item.keep);
					out.writeUTF(item.filename);
					out.writeUTF(item.status.name());
					out.writeInt(item.progress);
				}
			}
		}
	}

	/** Reads a map written by save; FileNotFoundException when there is no such file. */
	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
		{
			for (int count = in.readInt(); count > 0; count--)
			{
				CacheItem item = map.item(in.readUTF());
				item.keep = in.readBoolean();
				item.filename = in.readUTF();
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				item.progress = in.readInt();
			}
		}
		return map;
	}
}
