package com.Ixsaza.newalbum;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification or alarm sound: registers a file in the shared folder
 * of that sound type with the media store, copies the track into it and makes it the default. Broadcasts
 * RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
	/** The AudioItem to set. */
	public static final String AUDIO_ITEM = "com.Ixsaza.newalbum.SetRingtoneService.AUDIO_ITEM";
	/** The playlist's asset folder, may be null or "". */
	public static final String AUDIO_FOLDER = "com.Ixsaza.newalbum.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	public static final String RINGTONE_TYPE = "com.Ixsaza.newalbum.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.Ixsaza.newalbum.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.Ixsaza.newalbum.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String directoryName;
		String column;
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			directoryName = Environment.DIRECTORY_NOTIFICATIONS;
			column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			break;
		case RingtoneManager.TYPE_ALARM:
			directoryName = Environment.DIRECTORY_ALARMS;
			column = MediaStore.Audio.AudioColumns.IS_ALARM;
			break;
		default:
			directoryName = Environment.DIRECTORY_RINGTONES;
			column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		}
		String action = ERROR;
		String filename = AudioItem.getFilename(item.link);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
			filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
		values.put(column, true);
		// The file goes into the shared folder of the sound type: named by folder and name from Android 10 on,
		// by its path before
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
		} else {
			File directory = Environment.getExternalStoragePublicDirectory(directoryName);
			directory.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(directory, filename).getAbsolutePath());
		}
		try (InputStream in = open(item, folder)) {
			// Register it with the media store, copy the track into its file and make it the default
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				try (OutputStream out = getContentResolver().openOutputStream(uri)) {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				}
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = RINGTONE_SET;
			}
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Opens the track: an asset, inside the playlist's folder when one is set, or else a file.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (!item.isAsset()) {
			return new FileInputStream(item.link);
		}
		return getAssets().open(folder != null && !"".equals(folder) ? folder + '/' + item.link : item.link);
	}
}
