/*
 * Checks the playlist manager service's save, load, expand and cancel jobs, through the album
 * screen and by starting the service directly, and tests Playlist's loader and expander on their
 * own. Screen tests open the activity and wait until the list adapter's playlist and the saved
 * file at FILE agree. Service tests start with manager, which registers a receiver that fills
 * broadcasts. answer then sends one intent and reports the action and status of the broadcast that
 * follows. saved reads the file back as JSON, and write plants hand-made content before the
 * manager reads it.
 */
package com.Ixsaza.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** The playlist manager's jobs: save, load, expand, cancel; the screen following them; the Refresh item. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String FILE = "Audio604334_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The manager's save file, resolved in the app's private files directory.
	 */
	private final File file = app.getFileStreamPath(FILE);
	/**
	 * Filled in arrival order by the receiver that manager registers. answer indexes from the size
	 * before its request, so replies to earlier requests are never taken for the new one.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	private static Playlist shown(Audio604334 screen)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Null while the list has no adapter yet, so wait conditions can poll this before loading
		// ends.
		return list.getAdapter() == null ? null : ((AudioTrackAdapter) list.getAdapter()).playlist;
	}

	private boolean saved(int size)
	{
		// True only when the manager reports SAVED, the file exists and its items array has
		// exactly size entries.
		return Audio604334_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED
			&& file.exists() && saved().optJSONArray("items").length() == size;
	}

	private JSONObject saved()
	{
		try {
			return new JSONObject(new String(Files.readAllBytes(file.toPath())));
		} catch (Exception e) {
			// Any read or parse failure, a missing file included, gives an empty object, so optInt
			// and optString in the waits fall back to 0 and "" instead of throwing.
			return new JSONObject();
		}
	}

	private void write(String text) throws IOException
	{
		// Mode 0 is MODE_PRIVATE, which replaces any earlier content of the file.
		try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
			out.write(text.getBytes());
		}
	}

	@Test
	public void firstOpeningExpandsAndSavesLaterOpeningsLoadTheFile()
	{
		ActivityController<Audio604334> controller = Host.open(new Intent(Intent.ACTION_MAIN));
		Audio604334 screen = controller.get();
		// On first opening there is no file yet, so the list is built from the resource arrays and
		// saved with three items.
		Host.until(() -> saved(3) && shown(screen) != null && shown(screen).size() == 3);
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio604334_track_titles)),
			Arrays.asList(shown(screen).getItem(0).title, shown(screen).getItem(1).title, shown(screen).getItem(2).title));
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.repeat_mode_all, 0);
		// Kept to tell a reloaded playlist object apart from this one.
		Playlist before = shown(screen);
		controller.pause().stop();
		// Stopping must save the row picked, index 1, and the repeat mode chosen from the menu.
		Host.until(() -> saved().optInt("currentIndex") == 1 && "ALL_TRACKS".equals(saved().optString("repeatMode")));
		// Restarting reloads from the file, so the shown playlist is a new object that still has
		// index 1.
		controller.restart().resume();
		Host.until(() -> shown(screen) != before && saved(3));
		assertEquals(1, shown(screen).getCurrentIndex());
		controller.pause().stop().destroy();
		// A brand-new activity after destroy also comes up with the saved index and repeat mode.
		Audio604334 again = Host.open(new Intent(Intent.ACTION_MAIN)).get();
		Host.until(() -> shown(again) != null && shown(again).size() == 3 && saved(3));
		assertEquals(1, shown(again).getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown(again).repeatMode);
	}

	@Test
	public void refreshRebuildsTheListWithItsSpinner()
	{
		Audio604334 screen = Host.open(new Intent(Intent.ACTION_MAIN)).get();
		Host.until(() -> saved(3) && shown(screen) != null);
		Playlist before = shown(screen);
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		MenuItem refresh = menu.findItem(R.id.refresh);
		menu.performIdentifierAction(R.id.refresh, 0);
		// While refreshing, the Refresh item carries an action view, the spinner. It is cleared
		// when the rebuilt list arrives.
		assertNotNull(refresh.getActionView());
		Host.until(() -> refresh.getActionView() == null && shown(screen) != before && saved(3));
		assertEquals(3, shown(screen).size());
	}

	@Test
	public void staleFileIsNotUsed() throws Exception
	{
		// One item and a timestamp two days old (2 × 86,400,000 ms). The screen must reject this
		// and expand the three resource tracks, the first being Morning Tone.
		write("{\"id\":\"Audio604334/playlist_1044247_872899_604334\",\"items\":[{\"title\":\"Old\",\"link\":\"old.ogg\"}],"
			+ "\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L) + "}");
		Audio604334 screen = Host.open(new Intent(Intent.ACTION_MAIN)).get();
		Host.until(() -> saved(3) && shown(screen) != null);
		assertEquals("Morning Tone", shown(screen).getItem(0).title);
	}

	/** Starts the manager and records its broadcasts. */
	private ServiceController<Audio604334_PlaylistManager> manager()
	{
		Host.reset();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(Audio604334_PlaylistManager.PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		// Only onCreate runs here; each request later goes through startCommand in answer.
		return Robolectric.buildService(Audio604334_PlaylistManager.class).create();
	}

	/** The action and status of the broadcast that answers the intent. */
	private String answer(ServiceController<Audio604334_PlaylistManager> manager, Intent intent)
	{
		int count = broadcasts.size();
		// startId is count + 1, so each command gets a fresh id; the reply is the first broadcast
		// added after this, at index count.
		manager.withIntent(intent).startCommand(0, count + 1);
		Host.until(() -> broadcasts.size() > count);
		Intent answer = broadcasts.get(count);
		// Example: a PLAYLIST_NOT_LOADED broadcast with status NOT_FOUND returns
		// "PLAYLIST_NOT_LOADED NOT_FOUND". A missing status extra prints "null".
		return answer.getAction().replace(Audio604334_PlaylistManager.PREFIX + "broadcast.", "") + " "
			+ answer.getStringExtra(Audio604334_PlaylistManager.Extras.STATUS);
	}

	/**
	 * maxAge is in milliseconds. The tests pass 86400000, one day, so older files report STALE.
	 */
	private static Intent load(long maxAge)
	{
		return new Intent(Audio604334_PlaylistManager.Actions.LOAD).putExtra(Audio604334_PlaylistManager.Extras.FILENAME, FILE)
			.putExtra(Audio604334_PlaylistManager.Extras.MAX_AGE_MILLISECS, maxAge);
	}

	@Test
	public void loadReportsMissingBrokenStaleAndFreshFiles() throws Exception
	{
		ServiceController<Audio604334_PlaylistManager> manager = manager();
		// With no file yet, the answer is NOT_FOUND.
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", answer(manager, load(86400000)));
		// Truncated JSON fails to parse, so the answer is ERROR_LOADING.
		write("{\"id\":\"album\",\"items\":[{\"title\":\"A\",\"li");
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", answer(manager, load(86400000)));
		String stale = "{\"id\":\"album\",\"items\":[],\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L) + "}";
		write(stale);
		assertEquals("PLAYLIST_NOT_LOADED STALE", answer(manager, load(86400000)));
		// createLoadIntent loads the same two-day-old file, so the age limit it sets lets this
		// file through.
		assertEquals("PLAYLIST_LOADED null", answer(manager, Audio604334_PlaylistManager.createLoadIntent(app, FILE)));
		write("{\"id\":\"fresh\",\"items\":[],\"timestamp\":" + System.currentTimeMillis() + "}");
		assertEquals("PLAYLIST_LOADED null", answer(manager, load(86400000)));
		// A successful load becomes the manager's current playlist, read here through a static
		// method.
		assertEquals("fresh", Audio604334_PlaylistManager.getCurrentPlaylist().id);
	}

	@Test
	public void expandHandsTheRebuiltPlaylistToTheService()
	{
		ServiceController<Audio604334_PlaylistManager> manager = manager();
		AudioService service = Host.service(AudioService.class);
		// The service plays a one-track album, while the manager holds an empty playlist with the
		// same id.
		Playlist playing = new Playlist.PlaylistExpander("album", "Album").addTracks(new String[] { "a.ogg" },
			new String[] { "A" }, new String[] { "" }, new String[] { "audio" }).build();
		service.setPlaylist(playing);
		Audio604334_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("album", "Album").build());
		Intent expand = new Intent(Audio604334_PlaylistManager.Actions.EXPAND)
			.putExtra(Audio604334_PlaylistManager.Extras.FILES_RES_ID, R.array.Audio604334_track_files)
			.putExtra(Audio604334_PlaylistManager.Extras.TITLES_RES_ID, R.array.Audio604334_track_titles)
			.putExtra(Audio604334_PlaylistManager.Extras.DESCRIPTIONS_RES_ID, R.array.Audio604334_track_descriptions)
			.putExtra(Audio604334_PlaylistManager.Extras.TRACK_TYPES_RES_ID, R.array.Audio604334_track_types);
		// Expanding from the four resource arrays rebuilds the album with three tracks.
		assertEquals("PLAYLIST_EXPANDED null", answer(manager, expand));
		Host.idle();
		// The service must hold the manager's very object, not an equal copy.
		assertSame(Audio604334_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
		assertEquals(3, service.getPlaylist().size());
	}

	@Test
	public void cancelStopsALoadInProgress() throws Exception
	{
		file.getParentFile().mkdirs();
		// mkfifo turns the file into a named pipe, so opening it to read blocks until a writer
		// appears. The test needs a mkfifo command on the machine running it.
		assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
		ServiceController<Audio604334_PlaylistManager> manager = manager();
		// maxAge 0 with startId 1. The load starts and is held up by the pipe.
		manager.withIntent(load(0)).startCommand(0, 1);
		int count = broadcasts.size();
		// CANCEL arrives while the load is still blocked.
		manager.withIntent(new Intent(Audio604334_PlaylistManager.Actions.CANCEL)).startCommand(0, 2);
		try (FileOutputStream out = new FileOutputStream(file)) { // the load waits on the pipe until now
			out.write(("{\"id\":\"album\",\"items\":[],\"timestamp\":" + System.currentTimeMillis() + "}").getBytes());
		}
		Host.until(() -> broadcasts.size() > count);
		// Once the pipe delivers data, the reply must carry CANCELLED_LOADING rather than a loaded
		// playlist.
		assertEquals("CANCELLED_LOADING", broadcasts.get(count).getStringExtra(Audio604334_PlaylistManager.Extras.STATUS));
	}

	private static List<Object> fields(Playlist p)
	{
		// Lists every field in a fixed order, so two playlists compare field by field with one
		// equals.
		return Arrays.asList(p.id, p.playlistId, p.name, p.sourceUrl, p.parentActivity, p.folder, p.version, p.items,
			p.shuffleOrder, p.shuffleMode, p.shuffle, p.repeatMode, p.repeat, p.playerState, p.currentIndex, p.currentPosition);
	}

	@Test
	public void loaderSavesAndLoadsEveryFieldAndStopsWhenCancelled() throws Exception
	{
		Playlist playlist = new Playlist("album", "Album");
		playlist.sourceUrl = "http://127.0.0.1/list";
		playlist.parentActivity = "Parent";
		playlist.folder = "music";
		playlist.version = 3;
		// Non-ASCII text and quotes in the title check that save and load carry them through
		// unchanged.
		AudioItem item = new AudioItem("T\u00e4g \"1\"", "D", "a.ogg", AudioItem.Type.AUDIO);
		item.artist = "Ar";
		item.album = "Al";
		item.year = "2001";
		playlist.items.add(item);
		// The second item is a live stream, a different AudioItem type, with an empty description.
		playlist.items.add(new AudioItem("Live", "", "http://127.0.0.1/live", AudioItem.Type.LIVE_STREAM));
		playlist.shuffleOrder = Arrays.asList(1, 0);
		playlist.shuffleMode = playlist.shuffle = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = playlist.repeat = Playlist.RepeatMode.ONE_TRACK;
		playlist.playerState = AudioService.State.Paused;
		playlist.currentIndex = 1;
		playlist.currentPosition = 1500;
		long start = System.currentTimeMillis();
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
			// The loader writes through the DataOutputStream on the same file name it then reads
			// back.
			new Playlist.PlaylistLoader(playlist).save(out);
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, FILE);
		assertEquals(Playlist.PlaylistLoader.LoaderState.DONE, loader.state);
		// The timestamp is written at save time, so it must fall between start and now.
		assertTrue(loader.timestamp >= start && loader.timestamp <= System.currentTimeMillis());
		// A Playlist built from the loader must reproduce every field listed by fields.
		assertEquals(fields(playlist), fields(new Playlist(loader, app, (byte) 0)));

		Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
		cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		cancelled.load(app, FILE);
		// A loader already marked CANCELLED must stay cancelled and keep timestamp 0, so load
		// checks the state before reading.
		assertEquals(Arrays.asList(Playlist.PlaylistLoader.LoaderState.CANCELLED, 0L), Arrays.asList(cancelled.state, cancelled.timestamp));
	}

	@Test
	public void expanderBuildsFromTheArraysKeepingSettingsAndStopsWhenCancelled()
	{
		String[] files = { "a.ogg", "http://127.0.0.1/live" }, titles = { "A", "Live" }, types = { "audio", "live_stream" };
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("album", "Album");
		expander.currentIndex = 1;
		expander.currentPosition = 700;
		expander.shuffle = Playlist.ShuffleMode.SHUFFLE;
		expander.repeat = Playlist.RepeatMode.ALL_TRACKS;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// descriptions has one entry for two tracks; the second track gets an empty description.
		Playlist playlist = expander.addTracks(files, titles, new String[] { "Da" }, types).build();
		AudioItem live = new AudioItem("Live", "", "http://127.0.0.1/live", AudioItem.Type.LIVE_STREAM);
		// Expected: playlistId copies the id, shuffle becomes shuffleMode, and repeatMode takes
		// repeat (ALL_TRACKS) even though OFF was set. Index and position carry over unchanged.
		assertEquals(Arrays.asList("album", "album", "Album", new AudioItem("A", "Da", "a.ogg", AudioItem.Type.AUDIO), live,
				Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ALL_TRACKS, 1, 700,
				Playlist.PlaylistExpander.ExpanderState.DONE),
			Arrays.asList(playlist.id, playlist.playlistId, playlist.name, playlist.getItem(0), playlist.getItem(1),
				playlist.shuffleMode, playlist.repeatMode, playlist.repeat, playlist.currentIndex, playlist.currentPosition,
				expander.state));
		// The order must hold both indices, 0 and 1, and nothing else.
		assertEquals(Arrays.asList(0, 1), new ArrayList<>(new TreeSet<>(playlist.shuffleOrder)));

		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("album", "Album");
		cancelled.cancel();
		// Cancelling before tracks are added makes build return an empty playlist and leaves the
		// expander cancelled.
		assertEquals(0, cancelled.addTracks(files, titles, titles, types).build().size());
		assertTrue(cancelled.isCancelled());
	}
}
