/*
 * Tests sharing from a row's context menu and from the options menu, and setting a track as
 * ringtone, notification or alarm sound. The setting path runs through the write-settings dialog
 * and then the external-storage permission prompt. open() resets the write-settings mode before
 * the screen starts. It also records every RINGTONE_SET and ERROR local broadcast, in arrival
 * order. Tests count those broadcasts to know when a sound has been set or has failed. The choose
 * and writePlaylist helpers come from TrackInfoTest, so rows are picked by long-press and menu
 * label.
 */
package com.Ixsaza.newalbum;

import static com.Ixsaza.newalbum.TrackInfoTest.choose;
import static com.Ixsaza.newalbum.TrackInfoTest.writePlaylist;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Share from the context and options menus; set a track as ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class SoundShareTest
{
	/**
	 * A live-stream item. The share test reads its title and link, and the refusal test puts it in
	 * row 0 to get the live-stream toast.
	 */
	private static final String STREAM = "{\"title\":\"Radio\",\"link\":\"http://127.0.0.1:9/live\",\"type\":\"LIVE_STREAM\"}";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance per test, so each test starts with an empty list.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	private Audio604334 open()
	{
		// Set to MODE_DEFAULT before the screen starts, so the first ringtone request always meets
		// the write-settings dialog.
		allowWriteSettings(false);
		Audio604334 screen = Host.open(new Intent(Intent.ACTION_MAIN)).get();
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		// An intent matches only if the filter holds all of the intent's categories, so adding
		// DEFAULT still lets broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent.getAction());
			}
		}, filter);
		return screen;
	}

	/** The write-settings switch of the app's system settings screen (off after install). */
	private void allowWriteSettings(boolean allowed)
	{
		// Sets the app-op for this app's own uid and package. MODE_DEFAULT stands for the switch
		// left off, as after install.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
			Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
	}

	private String shared()
	{
		// Each call takes the next started intent off the queue, so calls must match shares one
		// for one.
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Action and type are joined into one string, so a failure shows both values.
		assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Answers the latest permission dialog, after checking its message. */
	private static void answer(Audio604334 screen, int message, int button)
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Host.idle afterwards lets the click's follow-up work run before the test goes on.
		dialog.getButton(button).performClick();
		Host.idle();
	}

	@Test
	public void sharesATrackAndWhatPlays() throws Exception
	{
		// Row 0 carries full metadata and row 1 is the live stream.
		writePlaylist("{\"title\":\"Morning Tone\",\"link\":\"morning_tone.ogg\",\"artist\":\"Ixsaza\",\"album\":\"New Album\",\"year\":\"2026\"}", STREAM);
		Audio604334 screen = open();
		choose(screen, 0, R.string.audio_context_menu_share);
		// Track shares add artist, album and year in brackets. Morning Tone gives "(Ixsaza, New
		// Album, 2026)".
		assertEquals("Listening to Morning Tone (Ixsaza, New Album, 2026)", shared());
		choose(screen, 1, R.string.audio_context_menu_share);
		// Live-stream shares put the link after the title instead of metadata.
		assertEquals("Listening to Radio http://127.0.0.1:9/live", shared());
		shadowOf(screen).clickMenuItem(R.id.share);
		// With nothing prepared, the options-menu share names only "New Album".
		assertEquals("Listening to New Album", shared());
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
		Host.until(() -> Host.service(AudioService.class).isPrepared());
		shadowOf(screen).clickMenuItem(R.id.share);
		// While AudioService is prepared, the options-menu share names just the track title.
		assertEquals("Listening to Morning Tone", shared());
		shadowOf(screen).clickMenuItem(R.id.stop);
		Host.until(() -> !Host.service(AudioService.class).isPrepared());
		shadowOf(screen).clickMenuItem(R.id.share);
		// After stop, the options-menu share gives the full line for the last track again.
		assertEquals("Listening to Morning Tone (Ixsaza, New Album, 2026)", shared());
	}

	@Test
	public void setsRingtoneNotificationAndAlarmThroughThePermissionPrompts() throws Exception
	{
		// Storage is mounted first. Without it, the refusal test shows, setting ends in a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio604334 screen = open();
		// No playlist is written, so rows 0 to 2 are whatever the screen loads by itself. The
		// files and titles arrays below expect these tracks.
		choose(screen, 0, R.string.audio_context_menu_ringtone);
		answer(screen, R.string.write_settings_permission_request, AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// Allowed before the result is delivered, so on return the screen finds write settings
		// granted and goes on to the storage request.
		allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The permission result is passed to the screen by hand after granting it.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		// Each successful set sends one broadcast, so counts 1, 2 and 3 mark each step as
		// finished.
		Host.until(() -> broadcasts.size() == 1);
		// Both permissions are held now, so rows 1 and 2 set their sounds with no dialogs.
		choose(screen, 1, R.string.audio_context_menu_notification_sound);
		Host.until(() -> broadcasts.size() == 2);
		choose(screen, 2, R.string.audio_context_menu_alarm_sound);
		Host.until(() -> broadcasts.size() == 3);
		String[] files = { "morning_tone.ogg", "evening_chord.ogg", "night_pulse.ogg" };
		String[] titles = { "Morning Tone", "Evening Chord", "Night Pulse" };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] columns = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < 3; i++) {
			assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(i));
			// The default URI for each type must point at the copy the service made.
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			try (InputStream track = app.getAssets().open(files[i]); InputStream copy = app.getContentResolver().openInputStream(sound);
				Cursor row = app.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE, columns[i] }, null, null, null)) {
				// The copy read through the content resolver must equal the asset byte for byte.
				assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
				assertTrue(row.moveToFirst());
				// For i = 0 this expects "Ringtones Morning Tone audio/ogg 1": the DATA file's
				// parent folder, the title, the MIME type and the IS_RINGTONE flag.
				assertEquals(folders[i] + " " + titles[i] + " audio/ogg 1", new File(row.getString(0)).getParentFile().getName() + " "
					+ row.getString(1) + " " + row.getString(2) + " " + row.getInt(3));
			}
		}
	}

	@Test
	public void refusalsAndTheErrorBroadcast() throws Exception
	{
		// Row 0 is the live stream. Row 1, "Lost", is the item that later yields the ERROR
		// broadcast.
		writePlaylist(STREAM, "{\"title\":\"Lost\",\"link\":\"lost.ogg\"}");
		Audio604334 screen = open();
		choose(screen, 1, R.string.audio_context_menu_ringtone);
		answer(screen, R.string.write_settings_permission_request, AlertDialog.BUTTON_NEGATIVE);
		// Refusing the write-settings dialog must not open the system settings screen.
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		allowWriteSettings(true);
		// With write settings allowed and the rationale flag set, the alarm request shows the
		// file-save explanation dialog before asking for storage.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		choose(screen, 1, R.string.audio_context_menu_alarm_sound);
		answer(screen, R.string.file_save_permission_request, AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		// Granted only after the denial was delivered, so the next request passes the permission
		// check while storage is still not mounted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(screen, 1, R.string.audio_context_menu_alarm_sound);
		// Storage has not been mounted in this test, so the alarm request ends in this toast.
		assertEquals("The alarm sound can't be set without external storage.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		choose(screen, 0, R.string.audio_context_menu_ringtone);
		// Live streams are turned away before any service work.
		assertEquals("A live stream can't be set as the ringtone.", ShadowToast.getTextOfLatestToast());
		Host.idle();
		// Host.idle first, so an empty list shows that none of the refused requests reached the
		// service.
		assertTrue(broadcasts.isEmpty());
		choose(screen, 1, R.string.audio_context_menu_notification_sound);
		Host.until(() -> broadcasts.size() == 1);
		assertEquals(SetRingtoneService.ERROR, broadcasts.get(0));
		// After the failure, no notification sound has been set.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
