/*
 * Keeps the cache map of downloaded audio for one named cache file, and drives downloads, loads
 * and saves through separate services. Those services report back as local broadcasts to four
 * inner receivers, which are registered in onCreate and unregistered in onDestroy. Every map in
 * use is held in a static registry keyed by file name, which is how a save hands over a map and
 * how a loaded map is found. A download started by download() adds its source path to
 * pendingDownloads and raises activeDownloads, keeping the service in the foreground; each
 * finished, cancelled or failed download for a pending path or the current file lowers the count,
 * and at zero the map is saved if it changed and the notification is removed. Status changes stamp
 * lastChangeTime, which hasChanged compares with the start time of the last completed save, and
 * results reach the rest of the app as AudioCache broadcasts.
 */
package com.Ixsaza.newalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl
{
	/**
	 * Static registry of cache maps keyed by cache file name, shared by all instances and created
	 * on the first registerCache call; until then getCacheMap returns null. It is a
	 * ConcurrentHashMap, so it can be read and written from different threads.
	 */
	private static Map<String, AudioCacheMap> sCacheMaps;

	/**
	 * Number of downloads started by download() that have not yet finished, been cancelled or
	 * failed. The receivers lower it and clamp it back to 0, so extra completion broadcasts cannot
	 * drive it negative; reaching 0 saves a changed map and leaves the foreground.
	 */
	private int activeDownloads;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the cache file the loader is working on, or empty when none is. loadCache will not
	 * start a second load of the same name, and loader CANCELLED, FILE_NOT_FOUND and ERROR
	 * broadcasts for other names are ignored.
	 */
	private String loadingFilename;
	private NotificationManager notificationManager;
	/**
	 * Optional outside listener; statusCallback forwards each status change to it after
	 * broadcasting, when it is not null.
	 */
	private AudioCacheControl.AudioStatusListener statusListener;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * A cache file whose load waits for the running save. The saver receiver starts it after
	 * SAVED, CANCELLED or ERROR and then clears it, and loadCache clears it when that name is
	 * loaded directly.
	 */
	private String pendingLoadFilename = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Completion mark of the last save: it is set to that save's saveStartTime, not to the time
	 * the save finished.
	 */
	private long lastSaveTime;
	/**
	 * Time of the latest status change, load or merge; hasChanged is true only while it is later
	 * than lastSaveTime.
	 */
	private long lastChangeTime;
	/** When the running save started: what changed after it is not in the file. */
	private long saveStartTime;
	/**
	 * Name of the file the saver is writing, or empty. startSave refuses a second save of the same
	 * name while it is set, and each saver result for that name clears it.
	 */
	private String savingFilename;
	/**
	 * Source paths of downloads this service is waiting on. It is null rather than empty: each
	 * removal that empties it sets it back to null, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Reads the flag markNotFound stores under "notfound_" plus the name in the private
	 * "AudioCacheService" preferences. It returns false when the name is empty or was never
	 * marked; the name must not be null, as length() is called on it.
	 */
	static boolean wasNotFound(Context context, String filename)
	{
		if (filename.length() > 0)
		{
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			return settings != null && settings.getBoolean("notfound_" + filename, false);
		}
		return false;
	}

	/**
	 * Sets that flag, ignoring a null or empty name. apply() writes the file in the background,
	 * while reads in the same process see the new value at once.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Name of the cache file that cacheMap belongs to; it is empty until setCurrentFile runs.
	 * download() copies it into each request so downloader broadcasts can be told apart by file.
	 */
	String currentFilename = "";

	/**
	 * Saves the current map under currentFilename only when something changed since the last
	 * completed save; with no current file, startSave does nothing.
	 */
	private void saveIfChanged()
	{
		if (hasChanged())
		{
			startSave(currentFilename, cacheMap);
		}
	}

	/**
	 * The saver intent carries only the file name, so the map is first put in the static registry
	 * under that name. saveStartTime is taken before the saver starts, so a change made while it
	 * runs stays newer than the completion mark and triggers the next save.
	 */
	private void startSave(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename))
		{
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);

			registerCache(filename, map);

			saveIntent.putExtra("com.Ixsaza.newalbum.extra.FILENAME", filename);

			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();

			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	/**
	 * Looks a map up in the static registry. It returns null for a null or empty name, before any
	 * map was registered, or when none is registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap ret = null;

		if (filename != null && filename.length() > 0)
		{
			if (sCacheMaps != null)
			{
				ret = sCacheMaps.get(filename);
			}
		}

		return ret;
	}

	/**
	 * Puts a map in the registry, creating the registry on first use, or removes the name when the
	 * map is null. A null or empty name is ignored, and a second map for the same name replaces
	 * the first.
	 */
	public static void registerCache(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0)
		{
			if (sCacheMaps == null)
			{
				sCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (sCacheMaps != null)
			{
				if (cacheMap != null)
				{
					sCacheMaps.put(filename, cacheMap);
				}
				else
				{
					sCacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Follows the downloader's broadcasts. A broadcast is handled only when its cache file name
	 * equals currentFilename or the current map already holds its source path; the one exception
	 * is that a DOWNLOADED broadcast for another file is still passed to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			final String filename = intent.getStringExtra("com.Ixsaza.newalbum.extra.AUDIO_CACHE_FILENAME");
			// download() stamps currentFilename into each request, so this is false when the
			// current file changed after the download began or when the extra is missing.
			final boolean isCurrentFile = (filename != null && filename.equals(AudioCacheService.this.currentFilename));

			if ("com.Ixsaza.newalbum.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String sourcePath = intent.getStringExtra("com.Ixsaza.newalbum.extra.FROM_URI");

				if (sourcePath != null && sourcePath.length() > 0 &&
						(isCurrentFile || AudioCacheService.this.cacheMap.hasItem(sourcePath)))
				{
					String filePath = intent.getStringExtra("com.Ixsaza.newalbum.extra.TO_PATH");

					// Only download() raises activeDownloads. Here the path goes into the pending
					// set, which ignores a duplicate, and the count is left unchanged.
					cacheMap.setStatus(sourcePath, CacheItem.CacheStatus.DOWNLOADING);

					addPending(sourcePath);

					sendDownloading(sourcePath, filePath);
				}
			}
			// The else-if chain below hangs off this test, while the DOWNLOADING test above is a
			// separate if; the action names differ, so at most one branch runs.
			if ("com.Ixsaza.newalbum.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String sourcePath = intent.getStringExtra("com.Ixsaza.newalbum.extra.FROM_URI");
				if (sourcePath != null && sourcePath.length() > 0)
				{
					if (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(sourcePath))
					{
						final String filePath = intent.getStringExtra("com.Ixsaza.newalbum.extra.TO_PATH");
						// The item is marked to keep and set to DOWNLOADED before any autoplay
						// intent is sent.
						cacheMap.setKeep(sourcePath, true);
						cacheMap.setStatus(sourcePath, CacheItem.CacheStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.Ixsaza.newalbum.extra.AUTOPLAY", false);

						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.Ixsaza.newalbum.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ex)
								{
								}
							}
						}

						// This is read before the path is removed below, because isPending would
						// return false afterwards. A download for the current file counts even if
						// its path was never added.
						final boolean wasPending = (isCurrentFile || isPending(sourcePath));

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourcePath);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						// DOWNLOADED is broadcast whether or not the path was pending.
						sendDownloaded(sourcePath, filePath);

						if (wasPending)
						{
							// Example: with two downloads running, the count drops to 1 and
							// nothing else happens; the last one drops it to 0, saves the map if
							// it changed and removes the notification through
							// stopForeground(true).
							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}

					// This also runs when the current map holds the path, so a download for
					// another file updates both the current map and that file.
					if (!isCurrentFile)
					{
						final String filePath = intent.getStringExtra("com.Ixsaza.newalbum.extra.TO_PATH");

						if (filename != null && filename.length() > 0 &&
								sourcePath != null && sourcePath.length() > 0 &&
								filePath != null && filePath.length() > 0)
						{
							// Hand the download over to the updater so it is recorded in the cache file it belongs to
							Intent updateIntent = new Intent(getApplicationContext(), AudioCacheUpdater.class);
							updateIntent.setAction("com.Ixsaza.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED");

							if (intent != null)
							{
								// The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT,
								// are copied first; the file, key and path extras set afterwards
								// take precedence.
								updateIntent.putExtras(intent.getExtras());
							}

							updateIntent.putExtra("com.Ixsaza.newalbum.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.Ixsaza.newalbum.extra.KEY", sourcePath);
							updateIntent.putExtra("com.Ixsaza.newalbum.extra.PATH", filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("com.Ixsaza.newalbum.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String sourcePath = intent.getStringExtra("com.Ixsaza.newalbum.extra.FROM_URI");

				if (sourcePath != null && sourcePath.length() > 0 &&
						(isCurrentFile || AudioCacheService.this.cacheMap.hasItem(sourcePath)))
				{
					// Missing byte counts default to 0. Both longs are cast to int for the
					// progress bar.
					long progress = intent.getLongExtra("com.Ixsaza.newalbum.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("com.Ixsaza.newalbum.extra.TOTAL_BYTES", 0);
					String destination = intent.getStringExtra("com.Ixsaza.newalbum.extra.TO_PATH");

					if (destination == null)
					{
						destination = "";
					}
					else
					{
						// Keeps only the last path segment for the notification text, so
						// "/music/cache/track.mp3" gives "track.mp3". A backslash is tried only
						// when there is no slash, and a path with neither is shown whole.
						int pos = destination.lastIndexOf('/');
						if (pos < 0)
						{
							pos = destination.lastIndexOf('\\');
						}
						if (pos >= 0)
						{
							destination = destination.substring(pos + 1);
						}
					}

					Notification notification =
							getNotificationBuilder()
									.setContentText(destination)
									.setProgress((int) max, (int) progress, false)
									.build();

					// This uses the same id as the startForeground call in download(), so it
					// updates the foreground notification instead of adding another.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.Ixsaza.newalbum.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String sourcePath = intent.getStringExtra("com.Ixsaza.newalbum.extra.FROM_URI");

				if (sourcePath != null && sourcePath.length() > 0 &&
						(isCurrentFile || AudioCacheService.this.cacheMap.hasItem(sourcePath)))
				{
					// The status is set whenever the broadcast is handled, but the count is
					// released only for the current file or a pending path, as in DOWNLOADED.
					cacheMap.setStatus(sourcePath, CacheItem.CacheStatus.CANCELLED);

					if (isCurrentFile || isPending(sourcePath))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourcePath);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
			else if ("com.Ixsaza.newalbum.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String sourcePath = intent.getStringExtra("com.Ixsaza.newalbum.extra.FROM_URI");

				if (sourcePath != null && sourcePath.length() > 0 &&
						(isCurrentFile || AudioCacheService.this.cacheMap.hasItem(sourcePath)))
				{
					cacheMap.setStatus(sourcePath, CacheItem.CacheStatus.ERROR);

					String errorMessage = intent.getStringExtra("com.Ixsaza.newalbum.extra.ERROR_MESSAGE");

					// A non-empty message from the downloader is passed on; otherwise a plain
					// error broadcast with an empty FILE extra is sent.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						sendErrorMessage(errorMessage);
					}
					else
					{
						sendError();
					}

					if (isCurrentFile || isPending(sourcePath))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourcePath);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Follows the saver's results for savingFilename only. Each outcome, whether success, cancel
	 * or error, clears savingFilename and then starts a load that was deferred behind the save;
	 * only SAVED moves lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Ixsaza.newalbum.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.Ixsaza.newalbum.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename))
				{
					// Recording the time the save started makes hasChanged false until the next
					// status change; a change made while it ran stays newer and is saved next time.
					AudioCacheService.this.lastSaveTime = saveStartTime;

					sendSaved(filename);

					savingFilename = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
					{
						loadCache(pendingLoadFilename);

						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.Ixsaza.newalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.Ixsaza.newalbum.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename))
				{
					sendCancelled(filename);

					savingFilename = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
					{
						loadCache(pendingLoadFilename);

						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.Ixsaza.newalbum.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.Ixsaza.newalbum.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename))
				{
					sendError();

					savingFilename = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
					{
						loadCache(pendingLoadFilename);

						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Follows the loader. A plain LOADED broadcast makes the loaded map current, while one with
	 * MERGE_AND_DELETE combines a map loaded from another file with the current one and deletes
	 * that file. CANCELLED and ERROR are reported only for the file in loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Ixsaza.newalbum.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.Ixsaza.newalbum.extra.FILENAME");

				if (filename != null && filename.length() > 0)
				{

					if (intent.getBooleanExtra("com.Ixsaza.newalbum.extra.MERGE_AND_DELETE", false))
					{
						boolean handled = false;

						if (filename != null && filename.length() > 0)
						{
							// The other file's map is looked up in the registry. If it is not
							// there, nothing changes and no LOADED broadcast is sent.
							if (!filename.equals(AudioCacheService.this.currentFilename))
							{
								AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
								if (cacheMap != null)
								{
									if (cacheMap != null)
									{
										cacheMap.changeListener = AudioCacheService.this.cacheChangeListener;
										cacheMap.statusListener = AudioCacheService.this.statusCallback;
										// mergeFrom is given the current map, and the loaded map
										// then replaces it and is registered under
										// currentFilename, so the items of both files now live
										// under the current name.
										if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
										{
											cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
										}

										AudioCacheService.this.cacheMap = cacheMap;

										AudioCacheService.registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
									}
									handled = true;

									// The merged cache file is no longer needed
									File file = AudioCacheService.this.getFileStreamPath(filename);
									final String filepath = file.getAbsolutePath();
									if (file.exists())
									{
										new FileDeleteTask(
												new FileDeleteTask.DeleteCallback()
												{
													@Override
													public void onResult(boolean result)
													{
													}
												}
										).execute(filepath);
									}

									// The merged file is flagged so that wasNotFound reports it,
									// and its name is dropped from the registry, leaving the map
									// registered only under currentFilename.
									AudioCacheService.markNotFound(AudioCacheService.this, filename);

									if (AudioCacheService.sCacheMaps != null)
									{
										AudioCacheService.sCacheMaps.remove(filename);
									}
								}
							}
						}

						if (handled)
						{
							// Stamping the change time makes hasChanged true, so the next save
							// writes the merged map.
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

							sendLoaded(filename);
						}
					}
					else
					{
						// A LOADED broadcast for a file other than currentFilename is ignored and
						// leaves loadingFilename as it is.
						if (filename.equals(currentFilename))
						{
							// setCurrentFile picks up the map registered under this name and
							// merges the map in use into it. If no map is registered, it installs
							// an empty one, and its loadCache call is skipped while
							// loadingFilename still holds this name.
							setCurrentFile(filename, true);

							if (pendingLoadFilename != null && pendingLoadFilename.equals(filename))
							{
								pendingLoadFilename = "";
							}

							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

							sendLoaded(filename);

							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.Ixsaza.newalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.Ixsaza.newalbum.extra.FILENAME");

				if (filename != null && filename.equals(loadingFilename))
				{
					sendCancelled(filename);

					loadingFilename = "";
				}
			}
			else if ("com.Ixsaza.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.Ixsaza.newalbum.extra.FILENAME");

				// For a merge request, a missing file is only flagged and nothing is broadcast;
				// otherwise an error is reported if it is the file being loaded.
				if (intent.getBooleanExtra("com.Ixsaza.newalbum.extra.MERGE_AND_DELETE", false))
				{
					// Remember files that could not be found
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						sendError();

						loadingFilename = "";
					}
				}
			}
			else if ("com.Ixsaza.newalbum.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.Ixsaza.newalbum.extra.FILENAME");

				// Errors while loading a file for merging are dropped without a broadcast.
				if (!intent.getBooleanExtra("com.Ixsaza.newalbum.extra.MERGE_AND_DELETE", false))
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						sendError();

						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Follows the updater's results, keyed by the source path in the KEY extra. A path still
	 * pending here releases its slot in activeDownloads, as in the downloader receiver. For a
	 * download passed on by that receiver, this happens only when neither the current file nor the
	 * current map claimed the path when DOWNLOADED arrived.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.Ixsaza.newalbum.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String sourcePath = intent.getStringExtra("com.Ixsaza.newalbum.extra.KEY");

				if (sourcePath != null && sourcePath.length() > 0)
				{
					final String filePath = intent.getStringExtra("com.Ixsaza.newalbum.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.Ixsaza.newalbum.extra.AUTOPLAY", false);

					// The autoplay intent is sent from this broadcast when its extras ask for it,
					// before the pending bookkeeping.
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.Ixsaza.newalbum.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ex)
							{
							}
						}
					}

					final boolean wasPending = isPending(sourcePath);

					if (wasPending)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourcePath);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						// DOWNLOADED is broadcast for the path in both branches, pending or not.
						sendDownloaded(sourcePath, filePath);

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
					else
					{
						sendDownloaded(sourcePath, filePath);
					}
				}
			}
			else if ("com.Ixsaza.newalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String sourcePath = intent.getStringExtra("com.Ixsaza.newalbum.extra.KEY");

				if (sourcePath != null && sourcePath.length() > 0)
				{
					// CANCELLED and ERROR from the updater only release a pending slot; nothing is
					// broadcast and the map is not changed.
					if (isPending(sourcePath))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourcePath);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}

			}
			else if ("com.Ixsaza.newalbum.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String sourcePath = intent.getStringExtra("com.Ixsaza.newalbum.extra.KEY");

				if (sourcePath != null && sourcePath.length() > 0)
				{
					if (isPending(sourcePath))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(sourcePath);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Set in onCreate. Every send method and the status callback broadcast through it, so none of
	 * them may run before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Turns delete results reported by a map into DELETED or ERROR broadcasts; it is attached to
	 * each map made current.
	 */
	private AudioCacheMap.CacheChangeListener cacheChangeListener =
			new AudioCacheMap.CacheChangeListener()
			{
				@Override
				public void onDeleteResult(String key, String filePath, boolean success)
				{
					if (success)
					{
						sendDeleted(key, filePath);
					}
					else
					{
						sendErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
					}
				}
			};

	/**
	 * Map of currentFilename. A map exists from construction, so calls made before any file is
	 * loaded have a target; onDestroy sets it to null, which the public accessors check.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheChangeListener);

	/**
	 * Creates the set on first use; adding a path that is already present changes nothing.
	 */
	private void addPending(final String sourcePath)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}

		pendingDownloads.add(sourcePath);
	}

	/**
	 * The comparison is strict. A change stamped at 1000 with a save started at 1000 counts as
	 * saved, while a change at 1200 during a save started at 1100 leaves lastSaveTime at 1100 and
	 * still counts as changed.
	 */
	private boolean hasChanged() { return lastChangeTime > lastSaveTime;}

	/**
	 * Builds one notification builder lazily and reuses it, so each progress update only swaps the
	 * text and progress. It posts to the "audio_cache" channel created in onCreate, and
	 * setOnlyAlertOnce keeps updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Each status change stamps lastChangeTime so that hasChanged becomes true, broadcasts
	 * STATUS_CHANGE with the key and the status name, and then calls the outside listener. It is
	 * set on every map made current.
	 */
	private AudioStatusListener statusCallback =
			new AudioStatusListener()
			{
				@Override
				public void onStatusChanged(String key, CacheItem.CacheStatus status)
				{
					AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

					Intent intent = new Intent();
					intent.setAction("com.Ixsaza.newalbum.AudioCache.broadcast.STATUS_CHANGE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.Ixsaza.newalbum.extra.STATUS", status.name());
					intent.putExtra("com.Ixsaza.newalbum.extra.FILE", key);

					localBroadcastManager.sendBroadcast(intent);

					AudioStatusListener statusListener = AudioCacheService.this.statusListener;
					if (statusListener != null)
					{
						statusListener.onStatusChanged(key, status);
					}
				}
			};

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this service.
		return (new ServiceBinder<AudioCacheService>(this));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// From Android O on, a notification needs a channel, so the "audio_cache" channel is
		// created before any download calls startForeground. It has low importance, is hidden on
		// the lock screen, and uses no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel =
					new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// A missing map or the AudioCacheMap.EMPTY instance is replaced with a fresh map before
		// statusCallback is attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(cacheChangeListener);
		}
		cacheMap.statusListener = statusCallback;

		// Registers the downloader receiver for its five actions on the local broadcast manager;
		// the null check keeps it from being registered twice.
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.Ixsaza.newalbum.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.Ixsaza.newalbum.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.Ixsaza.newalbum.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.Ixsaza.newalbum.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.Ixsaza.newalbum.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.Ixsaza.newalbum.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.Ixsaza.newalbum.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.Ixsaza.newalbum.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);

				// The saver and loader file names start empty once their receivers are registered,
				// so no result is matched before a request is made.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.Ixsaza.newalbum.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.Ixsaza.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.Ixsaza.newalbum.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.Ixsaza.newalbum.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);

				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.Ixsaza.newalbum.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.Ixsaza.newalbum.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.Ixsaza.newalbum.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}

	}

	@Override
	public void onDestroy()
	{
		// The receivers go first, so no broadcast reaches a handler after cacheMap is cleared
		// below.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);

			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);

			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);

			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);

			updaterReceiver = null;
		}

		// savingFilename was emptied above, so this final save is not refused because a save of
		// the same file is still marked as running.
		saveIfChanged();

		if (cacheMap != null)
		{
			// Detaching the listeners stops a map that stays in the static registry from calling
			// back into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.changeListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Expects an intent with an action; START only brings the service up. Every command
		// returns START_NOT_STICKY, so the system does not recreate the service after killing it
		// unless intents are still pending.
		String action = intent.getAction();

		if (action.equals("com.Ixsaza.newalbum.AudioCache.action.START"))
		{
			return START_NOT_STICKY;
		}

		else if (action.equals("com.Ixsaza.newalbum.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.Ixsaza.newalbum.extra.FILENAME");
			// Without a name, the current file is used; if there is none either, startSave skips
			// the save.
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0)
				{
					filename = currentFilename;
				}
			}
			// With ONLY_IF_CHANGED, the save runs only when hasChanged is true; without it, the
			// save always runs.
			if (!intent.getBooleanExtra("com.Ixsaza.newalbum.extra.ONLY_IF_CHANGED", false) || hasChanged())
			{
				save(filename);
			}
		}

		else if (action.equals("com.Ixsaza.newalbum.AudioCache.action.LOAD_CACHE"))
		{
			// Uses the same fallback as SAVE_CACHE; loadCache ignores an empty name.
			String filename = intent.getStringExtra("com.Ixsaza.newalbum.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0)
				{
					filename = currentFilename;
				}
			}
			loadCache(filename);
		}

		else if (action.equals("com.Ixsaza.newalbum.AudioCache.action.SET_ITEM"))
		{
		}

		else if (action.equals("com.Ixsaza.newalbum.AudioCache.action.DOWNLOAD"))
		{
			// The result of download() is dropped; callers learn the outcome from the broadcasts.
			download(intent.getStringExtra("com.Ixsaza.newalbum.extra.FROM_URI"),
					intent.getBooleanExtra("com.Ixsaza.newalbum.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.Ixsaza.newalbum.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.Ixsaza.newalbum.extra.AUTOPLAY_INTENT"));
		}

		else if (action.equals("com.Ixsaza.newalbum.AudioCache.action.DELETE"))
		{
			delete(intent.getStringExtra("com.Ixsaza.newalbum.extra.FROM_URI"));
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when a client binds again after all
		// clients had unbound.
		return true;
	}

	/**
	 * DELETED carries the source key as FROM_URI and the deleted file as TO_PATH.
	 */
	final void sendDeleted(String key, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.Ixsaza.newalbum.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.Ixsaza.newalbum.extra.FROM_URI", key);
		intent.putExtra("com.Ixsaza.newalbum.extra.TO_PATH", filePath);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * DOWNLOADED carries the same two extras as DELETED.
	 */
	final void sendDownloaded(String key, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.Ixsaza.newalbum.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.Ixsaza.newalbum.extra.FROM_URI", key);
		intent.putExtra("com.Ixsaza.newalbum.extra.TO_PATH", filePath);

		localBroadcastManager.sendBroadcast(intent);
	}

	void sendDownloading(String key, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.Ixsaza.newalbum.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ixsaza.newalbum.extra.FROM_URI", key);
		intent.putExtra("com.Ixsaza.newalbum.extra.TO_PATH", filePath);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an error broadcast with an empty FILE extra and no message.
	 */
	final void sendError()
	{
		Intent intent = new Intent();
		intent.setAction("com.Ixsaza.newalbum.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ixsaza.newalbum.extra.FILE", "");

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an error with a message but no FILE extra; the two-argument overload below adds the
	 * key as FILE.
	 */
	void sendErrorMessage(String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.Ixsaza.newalbum.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ixsaza.newalbum.extra.ERROR_MESSAGE", message);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void sendErrorMessage(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.Ixsaza.newalbum.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ixsaza.newalbum.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.Ixsaza.newalbum.extra.FILE", key);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void sendLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.Ixsaza.newalbum.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ixsaza.newalbum.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	void sendSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.Ixsaza.newalbum.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ixsaza.newalbum.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void sendCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.Ixsaza.newalbum.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ixsaza.newalbum.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the current map under the given name. Since startSave registers the map there, a name
	 * other than currentFilename leaves the same map registered under both names.
	 */
	final void save(String filename)
	{
		startSave(filename, cacheMap);
	}

	/**
	 * Switches the current file. A map already registered under the name gets this service's
	 * listeners and, when merge is set, takes in the map in use through mergeFrom before it
	 * becomes current. Otherwise a new empty map is registered and a load of the file is
	 * requested, and the old map is not merged into it.
	 */
	final void setCurrentFile(String filename, boolean merge)
	{
		AudioCacheMap newMap = getCacheMap(filename);
		if (newMap == null)
		{
			this.cacheMap = new AudioCacheMap(this.cacheChangeListener);
			this.cacheMap.statusListener = this.statusCallback;
			registerCache(filename, this.cacheMap);

			loadCache(filename);
		}
		else
		{
			newMap.changeListener = this.cacheChangeListener;
			newMap.statusListener = statusCallback;

			if (merge && this.cacheMap != null && newMap != this.cacheMap)
			{
				newMap.mergeFrom(this.cacheMap);
			}

			this.cacheMap = newMap;
		}

		this.currentFilename = filename;
	}

	/**
	 * Returns true without doing anything when the path is already pending, so a download is
	 * counted only once. The counter rises and the service enters the foreground only for a
	 * download that is started, after the path, cache and network checks.
	 */
	public final boolean download(String sourcePath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPending(sourcePath))
		{
			return true;
		}

		if (cacheMap != null && sourcePath != null && sourcePath.length() > 0)
		{
			// overwrite only skips this check; the downloader itself is always told not to
			// overwrite.
			if (!overwrite && cacheMap.isDownloaded(sourcePath))
			{
				String filePath = cacheMap.getFilePath(sourcePath);
				File file = new File(filePath);
				// If the recorded file is gone, the item is downloaded again. If it exists, the
				// item is set to READY, ALREADY_IN_CACHE is broadcast and true is returned without
				// raising the count.
				if (file.exists())
				{
					cacheMap.setStatus(sourcePath, CacheItem.CacheStatus.READY);

					final Intent broadcast = new Intent();
					broadcast.setAction("com.Ixsaza.newalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.Ixsaza.newalbum.extra.FROM_URI", sourcePath);
					broadcast.putExtra("com.Ixsaza.newalbum.extra.TO_PATH", filePath);

					localBroadcastManager.sendBroadcast(broadcast);

					return true;
				}
			}

			// With no network, false is returned with nothing changed, before the count is raised.
			if (!NetworkUtils.isNetworkAvailable())
			{
				return false;
			}

			Notification notification = getNotificationBuilder().setContentText("").build();

			// The count rises before startForeground. The same notification id is later used for
			// progress and released by stopForeground.
			activeDownloads++;
			startForeground(R.id.audio_download_notification, notification);

			cacheMap.setStatus(sourcePath, CacheItem.CacheStatus.QUEUED);

			// The result of mkdirs is not checked; an existing directory is fine.
			new File(cacheMap.getDirectory()).mkdirs();

			// The destination is generated and stored in the map before the request is built, so
			// the TO_PATH extra reads it back through getFilePath.
			String toPath = cacheMap.generatePath(sourcePath);
			cacheMap.setPath(sourcePath, toPath);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.Ixsaza.newalbum.extra.FROM_URI", sourcePath);
			intent.putExtra("com.Ixsaza.newalbum.extra.TO_PATH", cacheMap.getFilePath(sourcePath));
			intent.putExtra("com.Ixsaza.newalbum.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.Ixsaza.newalbum.extra.AUTOPLAY", autoplay);
			// The receivers compare this name with currentFilename when the download reports back.
			intent.putExtra("com.Ixsaza.newalbum.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
			intent.putExtra("com.Ixsaza.newalbum.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null)
			{
				intent.putExtra("com.Ixsaza.newalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			intent.putExtra("com.Ixsaza.newalbum.extra.OVERWRITE", false);

			ArrayList<String> unacceptableTypes = new ArrayList<String>();
			unacceptableTypes.add("text/html");

			intent.putStringArrayListExtra("com.Ixsaza.newalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

			// The downloader is started with startService, not startForegroundService.
			startService(intent);

			// The path is added to the pending set only after the request is sent; the DOWNLOADING
			// broadcast adding it again changes nothing.
			addPending(sourcePath);

			return true;
		}
		return false;
	}

	final void loadCache(String filename)
	{
		// A name that is already loading is not requested twice. A different name replaces
		// loadingFilename, after which loader CANCELLED, FILE_NOT_FOUND and ERROR results for the
		// earlier name are ignored.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);

			loadIntent.putExtra("com.Ixsaza.newalbum.extra.FILENAME", filename);

			loadingFilename = filename;

			startService(loadIntent);

			// A direct load of the deferred file clears the deferral, so the saver receiver will
			// not load it again.
			if (filename.equals(pendingLoadFilename))
			{
				pendingLoadFilename = "";
			}
		}
	}

	/**
	 * These setters forward to the current map and do nothing once onDestroy has cleared it.
	 */
	public final void setProgress(String key, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setStatus(String key, CacheItem.CacheStatus status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(key, status);
		}
	}

	public final void setKeep(String key, boolean keep)
	{
		if (cacheMap != null)
		{
			cacheMap.setKeep(key, keep);
		}
	}

	@Override
	public final boolean delete(final String sourcePath)
	{
		String filePath;

		// Returns false when there is no map, the path is empty, no network is reported or the
		// item is not downloaded. For a downloaded item it returns true: an existing file is
		// deleted in the background, a missing file just has keep cleared and status set to READY,
		// and an empty stored path changes nothing.
		if (cacheMap != null && sourcePath != null && sourcePath.length() > 0)
		{

			if (!NetworkUtils.isNetworkAvailable())
			{
				return false;
			}

			if (cacheMap.isDownloaded(sourcePath))
			{
				filePath = cacheMap.getFilePath(sourcePath);

				if (filePath != null && filePath.length() > 0)
				{
					File file = new File(filePath);
					if (file.exists())
					{
						new FileDeleteTask(
								new FileDeleteTask.DeleteCallback()
								{
									@Override
									public void onResult(boolean result)
									{
										if (result)
										{
											// Uses whichever map is current when the task
											// finishes; there is none after onDestroy.
											if (cacheMap != null)
											{
												cacheMap.setKeep(sourcePath, false);
												cacheMap.setStatus(sourcePath, CacheItem.CacheStatus.READY);
											}

											// filePath was set before the task was built, so the
											// callback reports the file that was deleted.
											sendDeleted(sourcePath, filePath);
										}
										else
										{
											sendErrorMessage(sourcePath, getString(R.string.unable_to_delete_file, filePath));
										}
									}
								}
						).execute(filePath);

						// true means the delete was started, not that it succeeded; the outcome
						// arrives later as DELETED or ERROR.
						return true;
					}
					else
					{
						cacheMap.setKeep(sourcePath, false);
						cacheMap.setStatus(sourcePath, CacheItem.CacheStatus.READY);

						return true;
					}
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * With no map, returns CacheItem.empty() instead of null.
	 */
	public final CacheItem getItem(String sourcePath)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(sourcePath);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String sourcePath)
	{
		if (cacheMap != null)
		{
			return cacheMap.hasItem(sourcePath);
		}
		return false;
	}

	public final boolean isDownloaded(String sourcePath)
	{
		if (cacheMap != null)
		{
			return cacheMap.isDownloaded(sourcePath);
		}
		return false;
	}

	/**
	 * With no map, returns an empty string instead of null.
	 */
	public final String getPath(String sourcePath)
	{
		if (cacheMap != null)
		{
			return cacheMap.getFilePath(sourcePath);
		}

		return "";
	}

	/**
	 * Downloads with no overwrite and no autoplay.
	 */
	public final boolean downloadDefault(String sourcePath)
	{
		return download(sourcePath, false, false, null);
	}

	/**
	 * Returns false for a null path or while no download is pending.
	 */
	final boolean isPending(final String sourcePath)
	{
		return (pendingDownloads != null && sourcePath != null && pendingDownloads.contains(sourcePath));
	}
}
