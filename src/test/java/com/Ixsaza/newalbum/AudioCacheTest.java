/*
 * Drives the audio cache through the album screen against a local HTTP server, then checks the
 * cache map, its file format and the loader and downloader services directly. Each screen test
 * writes a playlist file pointing at served tracks, opens the screen through Host, long-presses a
 * row to pick a context entry by group id, and waits with Host.until on notifications, statuses,
 * saved cache files or broadcasts. The server and the tests share the release latch, which holds
 * back the second half of every "slow" path, and the heard list, where request lines and caught
 * broadcasts are appended in arrival order.
 */
package com.Ixsaza.newalbum;

import static com.Ixsaza.newalbum.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The audio cache's jobs as the screen drives them, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Prefix of the intent extra keys that the tests send and read; names such as FROM_URI or
	 * FILENAME are appended to it.
	 */
	private static final String EXTRA = "com.Ixsaza.newalbum.extra.";
	/**
	 * One count down frees every slow response waiting on it; tests release it to finish a
	 * download, and stop() releases it too.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Synchronized because server pool threads add GET lines while the main thread adds
	 * broadcasts; several assertions compare its exact order.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
	private HttpServer server;
	private byte[] ogg;
	private Audio604334 screen;
	private AudioCacheService cache;

	/** Serves the track; "slow" ones send half and the rest once released, ".html" a page, "missing" a 404. */
	@Before
	public void serve() throws Exception
	{
		// Every path that does not end in ".html" is answered with this same asset, so downloaded
		// files can be compared with it byte for byte.
		ogg = Files.readAllBytes(Paths.get("src/main/assets/night_pulse.ogg"));
		// Port 0 lets the system pick a free port; link() reads the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			heard.add("GET " + path);
			byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : ogg;
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/ogg");
			// The declared length is the full body even for slow paths, so the client learns the
			// total size (the progress maximum checked later) while only half has been sent.
			exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				int half = path.contains("slow") ? body.length / 2 : body.length;
				out.write(body, 0, half);
				out.flush();
				// Waits at most ten seconds for release; if it does not come, the rest of the body
				// is never written.
				if (half < body.length && release.await(10, TimeUnit.SECONDS)) out.write(body, half, body.length - half);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		// A cached pool lets a slow response sit on the latch while other requests are still
		// answered.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	@After
	public void stop()
	{
		// Counted down before stopping so that a handler still waiting on the latch returns at
		// once.
		release.countDown();
		server.stop(0);
	}

	private String link(String name)
	{
		// link("") gives the server's base, which listen() strips from broadcast values.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/** Opens the screen on a saved playlist file whose tracks are served here. */
	private void open(String... names) throws Exception
	{
		JSONArray items = new JSONArray();
		// Titles are the names themselves, which open() waits for on the first row.
		for (String name : names) items.put(new JSONObject().put("title", name).put("link", link(name)).put("type", "AUDIO"));
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio604334_playlist.json", Context.MODE_PRIVATE)) {
			out.write(new JSONObject().put("id", "served").put("items", items).put("timestamp", System.currentTimeMillis()).toString().getBytes());
		}
		// Host.open resets the process state first, so a second call in one test gets fresh
		// services that must reload their files.
		screen = Host.open(new Intent(Intent.ACTION_MAIN)).get();
		cache = Host.service(AudioCacheService.class);
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Waits until the rows match the playlist written above and the first title equals the
		// first name.
		Host.until(() -> list.getChildCount() == names.length
			&& ((TextView) list.getChildAt(0).findViewById(R.id.track_item_title)).getText().toString().equals(names[0]));
	}

	/** Long-presses a row: the context menu's entries. */
	private ListView menu(int row)
	{
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
		// The context menu is shown as an AlertDialog; the latest dialog is the one the long press
		// just opened.
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	/** Picks the row's context entry of that group. */
	private void select(int row, int group)
	{
		ListView items = menu(row);
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getGroupId() == group) {
				// Host.idle then hands the intents this entry started to their services and runs
				// the loopers.
				items.performItemClick(null, i, i);
				Host.idle();
				return;
			}
		}
		// Reached only when the row's menu offers no entry of that group.
		fail("no entry " + group);
	}

	private CacheItem item(String name)
	{
		return cache.getItem(link(name));
	}

	private File file(String name)
	{
		return new File(cache.getPath(link(name)));
	}

	/** Whether the cache file holds the track as a kept download. */
	private boolean saved(String filename, String name)
	{
		try {
			// Loads the file from disk, so it reflects what was saved rather than the in-memory
			// map; a file that cannot be read yet counts as not saved.
			return AudioCacheMap.load(screen, filename).getItem(link(name)).keep;
		} catch (IOException e) {
			return false;
		}
	}

	/** Notes each broadcast of these actions as "ACTION extra" (a link without the server's part). */
	private void listen(String extra, String prefix, String... actions)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(prefix + action);
		// An intent filter matches only when it holds every category the intent carries, so
		// broadcasts with the default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String value = intent.getStringExtra(EXTRA + extra);
				// With the prefix cut from the action and the base cut from the link, entries read
				// like "ERROR missing.ogg".
				heard.add(intent.getAction().substring(prefix.length()) + (value != null ? " " + value.replace(link(""), "") : ""));
			}
		}, filter);
	}

	@Test
	public void downloadShowsProgressThenKeepsAndSavesTheFile() throws Exception
	{
		open("slow.ogg");
		// Group 12 is Download, as contextEntriesReachTheServices lists the entries.
		select(0, 12);
		NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
		// A progress above zero means the first half has arrived and the rest is held by the
		// latch.
		Host.until(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
			&& shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
		// The maximum is the full length, taken from the declared length before the body finished.
		assertEquals(ogg.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(file("slow.ogg").getName(), progress.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(DOWNLOADING, item("slow.ogg").status);
		release.countDown();
		// Waits for the kept entry on disk; only then are the notification gone and the foreground
		// stopped checked.
		Host.until(() -> saved("audio_cache.dat", "slow.ogg"));
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertEquals(DOWNLOADED, item("slow.ogg").status);
		assertTrue(item("slow.ogg").keep);
		assertEquals(new File(screen.getCacheDir(), "audio"), file("slow.ogg").getParentFile());
		assertArrayEquals(ogg, Files.readAllBytes(file("slow.ogg").toPath()));
	}

	@Test
	public void downloadAndPlayPlaysWhenDone() throws Exception
	{
		open("a.ogg", "b.ogg");
		listen("STATE", "com.Ixsaza.newalbum.", "AudioCache.broadcast.DOWNLOADED", "broadcast.STATE_CHANGED");
		AudioService audio = Host.service(AudioService.class);
		select(1, 11);
		Host.until(audio::isPlaying);
		// The second GET is the player reading the track after it was downloaded, before Preparing
		// and Playing are broadcast.
		assertEquals("[GET /b.ogg, AudioCache.broadcast.DOWNLOADED, GET /b.ogg, broadcast.STATE_CHANGED Preparing, broadcast.STATE_CHANGED Playing]", heard.toString());
		assertEquals(link("b.ogg"), audio.getCurrentItem().link);
		assertTrue(cache.isDownloaded(link("b.ogg")));
	}

	@Test
	public void htmlAnswerIsRefusedWithAnError() throws Exception
	{
		open("page.html");
		listen("ERROR_MESSAGE", "com.Ixsaza.newalbum.AudioCache.broadcast.", "ERROR");
		select(0, 12);
		// Two entries: the GET line and the ERROR broadcast.
		Host.until(() -> heard.size() == 2);
		assertEquals(ERROR, item("page.html").status);
		// The refusal quotes the Content-Type header the server sent for ".html" paths.
		assertEquals("[GET /page.html, ERROR Refused a download of type text/html; charset=utf-8]", heard.toString());
		assertFalse(file("page.html").exists());
		assertFalse(cache.isDownloaded(link("page.html")));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		open("slow.ogg");
		select(0, 12);
		// Waits until part of the file is on disk, so the cancel hits a running download.
		Host.until(() -> item("slow.ogg").status == DOWNLOADING && file("slow.ogg").length() > 0);
		select(0, 13);
		// Lets the server finish sending; the download must still end CANCELLED and its partial
		// file be removed.
		release.countDown();
		Host.until(() -> item("slow.ogg").status == CANCELLED);
		assertFalse(file("slow.ogg").exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteDownloadRemovesTheFile() throws Exception
	{
		open("a.ogg");
		select(0, 12);
		Host.until(() -> cache.isDownloaded(link("a.ogg")));
		File downloaded = file("a.ogg");
		// Picking Download on a downloaded item leaves it READY and the service out of the
		// foreground.
		select(0, 12);
		assertEquals(READY, item("a.ogg").status);
		assertTrue(shadowOf(cache).isForegroundStopped());
		// Group 19 is Delete download.
		select(0, 19);
		Host.until(() -> !downloaded.exists() && item("a.ogg").status == READY);
		assertFalse(cache.isDownloaded(link("a.ogg")));
		// The service goes while a delete runs
		select(0, 12);
		Host.until(() -> cache.isDownloaded(link("a.ogg")));
		// The delete starts, then the service is destroyed at once; the file must still go.
		assertTrue(cache.delete(link("a.ogg")));
		cache.onDestroy();
		Host.until(() -> !downloaded.exists());
	}

	@Test
	public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception
	{
		open("slow.ogg");
		select(0, 12);
		release.countDown();
		// Polls the private field by hand instead of Host.until, which would deliver the saver's
		// intent itself; a non-empty name means a save is running.
		for (long end = System.currentTimeMillis() + 10000; !"audio_cache.dat".equals(ReflectionHelpers.getField(cache, "savingFilename")); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The saver writes the file here; its SAVED waits for the main thread, which sees the change first.
		Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		// Runs the saver by hand, so the file is written before the status change below.
		Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		assertTrue(saved("audio_cache.dat", "slow.ogg"));
		Thread.sleep(5);
		// This change comes while the save is still marked running.
		cache.setStatus(link("slow.ogg"), PAUSED);
		// An empty name means the running save has ended.
		Host.until(() -> "".equals(ReflectionHelpers.getField(cache, "savingFilename")));
		// Destroying the service must write the later PAUSED status, which the loop below waits to
		// read back from disk.
		cache.onDestroy();
		Host.until(() -> {
			try {
				return AudioCacheMap.load(screen, "audio_cache.dat").getStatus(link("slow.ogg")) == PAUSED;
			} catch (IOException e) {
				return false;
			}
		});
	}

	@Test
	public void restartedCacheServiceLoadsItsCacheFile() throws Exception
	{
		open("a.ogg");
		select(0, 12);
		Host.until(() -> saved("audio_cache.dat", "a.ogg"));
		// Reopening starts a new process, so the service has to load the saved cache file to see
		// the download.
		open("a.ogg");
		Host.until(() -> cache.isDownloaded(link("a.ogg")));
		assertEquals(file("a.ogg").getName(), item("a.ogg").filename);
	}

	@Test
	public void perScreenCacheFileIsMergedAndDeleted() throws Exception
	{
		// Writes an old per-screen cache file holding one kept item before the screen opens.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setKeep(link("old.ogg"), true);
		old.setPath(link("old.ogg"), old.generatePath(link("old.ogg")));
		old.save(RuntimeEnvironment.getApplication(), "Audio604334_cache.dat");
		open("a.ogg");
		// The old item must appear in the shared map and the per-screen file must be deleted.
		Host.until(() -> cache.isDownloaded(link("old.ogg")) && !screen.getFileStreamPath("Audio604334_cache.dat").exists());
		assertTrue(AudioCacheService.wasNotFound(screen, "Audio604334_cache.dat"));
		// The service's map is the one registered under the shared file name.
		assertSame(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception
	{
		open("slow.ogg");
		select(0, 12);
		Host.until(() -> item("slow.ogg").status == DOWNLOADING);
		// Switching files mid-download must still record the finished download in the file it
		// started under, not in the new current map.
		cache.setCurrentFile("other.dat", false);
		release.countDown();
		Host.until(() -> saved("audio_cache.dat", "slow.ogg") && shadowOf(cache).isForegroundStopped());
		assertFalse(cache.hasItem(link("slow.ogg")));
	}

	@Test
	public void downloaderReportsEachEndAndKeepsOnlyAGoodFile() throws Exception
	{
		open("a.ogg");
		listen("FROM_URI", "com.Ixsaza.newalbum.FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
		File dir = new File(screen.getCacheDir(), "x");
		dir.mkdirs();
		// Three downloads are queued at once; the heard order shows they are handled one after
		// another.
		for (String name : new String[] { "slow.ogg", "missing.ogg", "queued.ogg" }) {
			screen.startService(new Intent(screen, FileDownloader.class).putExtra(EXTRA + "FROM_URI", link(name))
				.putExtra(EXTRA + "TO_PATH", new File(dir, name).getPath()));
		}
		// Once slow.ogg is running, queued.ogg is still waiting, so the cancel reaches it before
		// any request.
		Host.until(() -> heard.contains("DOWNLOADING slow.ogg"));
		screen.startService(new Intent("com.Ixsaza.newalbum.FileDownloader.action.CANCEL", null, screen, FileDownloader.class)
			.putExtra(EXTRA + "FROM_URI", link("queued.ogg")));
		Host.idle();
		release.countDown();
		Host.until(() -> heard.contains("CANCELLED queued.ogg"));
		assertFalse(heard.contains("GET /queued.ogg"));
		// GET and PROGRESS lines vary in count and interleaving, so only the end reports are
		// compared.
		heard.removeIf(h -> h.startsWith("GET") || h.startsWith("PROGRESS"));
		assertEquals("[DOWNLOADING slow.ogg, DOWNLOADED slow.ogg, DOWNLOADING missing.ogg, ERROR missing.ogg, CANCELLED queued.ogg]", heard.toString());
		assertArrayEquals(ogg, Files.readAllBytes(new File(dir, "slow.ogg").toPath()));
		// Only the good download stays in the folder; the 404 leaves no file.
		assertArrayEquals(new String[] { "slow.ogg" }, dir.list());
	}

	@Test
	public void mapRules() throws Exception
	{
		List<String> told = new ArrayList<>();
		// The first listener hears deletions as key, path and a flag; the status listener hears
		// status changes.
		AudioCacheMap mine = new AudioCacheMap((key, path, deleted) -> told.add("deleted " + key + " " + deleted));
		mine.statusListener = (key, status) -> told.add(key + " " + status);
		AudioCacheMap theirs = new AudioCacheMap(null);
		for (AudioCacheMap map : new AudioCacheMap[] { mine, theirs }) {
			map.setKeep("kept", true);
			// Different links give different generated filenames for the same key, as checked
			// below.
			map.setPath("kept", map.generatePath(map == mine ? "http://h/1/a.ogg" : "http://h/2/a.ogg"));
			map.setKeep("stays", map == mine);
		}
		mine.setStatus("done", DOWNLOADED);
		theirs.setStatus("done", QUEUED);
		theirs.setStatus("new", READY);
		// Only the map with listeners reports, and only its one status change.
		assertEquals("[done DOWNLOADED]", told.toString());
		// "kept" counts as downloaded through its keep flag and path, "done" through its status.
		assertTrue(mine.isDownloaded("kept") && mine.isDownloaded("done") && !theirs.isDownloaded("new"));
		assertEquals(NONE, mine.getStatus("none"));
		assertFalse(mine.hasItem("none"));
		assertNotEquals(mine.getItem("kept").filename, theirs.getItem("kept").filename);
		assertEquals(mine.getFilePath("kept"), mine.getFilePath(mine.getItem("kept").filename));
		File mineFile = new File(mine.getFilePath("kept"));
		mineFile.getParentFile().mkdirs();
		assertTrue(mineFile.createNewFile());
		// Merging takes the other map's filename and statuses and adds no status notice, so the
		// second entry heard is the deletion of the replaced file, which arrives asynchronously.
		mine.mergeFrom(theirs);
		Host.until(() -> told.size() == 2);
		assertEquals("deleted kept true", told.get(1));
		assertFalse(mineFile.exists());
		assertEquals(theirs.getItem("kept").filename, mine.getItem("kept").filename);
		// "stays" stays kept because this map had it kept, though the other did not.
		assertTrue(mine.getItem("stays").keep);
		assertEquals(QUEUED, mine.getStatus("done"));
		assertEquals(READY, mine.getStatus("new"));
	}

	@Test
	public void cacheFileRoundTripAndLoaderFailures() throws Exception
	{
		open("a.ogg");
		AudioCacheMap map = new AudioCacheMap(null);
		map.setKeep("k", true);
		map.setPath("k", map.generatePath("http://h/k.ogg"));
		map.setStatus("k", PAUSED);
		map.setProgress("k", 1234);
		map.setStatus("e", ERROR);
		map.save(screen, "round.dat");
		AudioCacheMap back = AudioCacheMap.load(screen, "round.dat");
		for (String key : new String[] { "k", "e" }) {
			CacheItem a = map.getItem(key), b = back.getItem(key);
			// Compares keep, filename, status and progress together for each key.
			assertEquals(key, a.keep + a.filename + a.status + a.progress, b.keep + b.filename + b.status + b.progress);
		}
		try (OutputStream out = screen.openFileOutput("broken.dat", Context.MODE_PRIVATE)) {
			// A short file that the loader cannot read.
			out.write(new byte[] { 0, 0, 0, 1, 0, 9, 'h' });
		}
		listen("FILENAME", "com.Ixsaza.newalbum.AudioCacheLoader.broadcast.", "LOADED", "ERROR", "FILE_NOT_FOUND");
		// Each load ends in exactly one broadcast, so three are awaited.
		for (String name : new String[] { "round.dat", "broken.dat", "none.dat" }) {
			screen.startService(new Intent(screen, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", name));
		}
		Host.until(() -> heard.size() == 3);
		assertEquals("[LOADED round.dat, ERROR broken.dat, FILE_NOT_FOUND none.dat]", heard.toString());
		// A loaded map is registered under its filename; a failed load registers none.
		assertEquals(PAUSED, AudioCacheService.getCacheMap("round.dat").getStatus("k"));
		assertNull(AudioCacheService.getCacheMap("broken.dat"));
	}

	@Test
	public void contextEntriesReachTheServices() throws Exception
	{
		open("a.ogg", "b.ogg");
		ListView items = menu(1);
		StringBuilder entries = new StringBuilder();
		for (int i = 0; i < items.getCount(); i++) {
			MenuItem entry = (MenuItem) items.getItemAtPosition(i);
			// Group ids above 10 are the track actions; others are left out of the comparison.
			if (entry.getGroupId() > 10) entries.append(entry.getGroupId()).append(' ').append(entry.getTitle()).append(", ");
		}
		assertEquals("11 Download and play, 12 Download, 13 Cancel download, 14 Play, 16 Pause, 17 Stop, 18 Reset position, 19 Delete download, ",
			entries.toString());
		ShadowDialog.getLatestDialog().dismiss();
		AudioService audio = Host.service(AudioService.class);
		select(1, 14);
		Host.until(audio::isPlaying);
		assertEquals(link("b.ogg"), audio.getCurrentItem().link);
		select(1, 16);
		assertTrue(audio.isPaused());
		// A non-zero position gives Reset position something to clear.
		cache.setProgress(link("b.ogg"), 5000);
		select(1, 18);
		assertEquals(0, item("b.ogg").progress);
		select(1, 17);
		assertTrue(audio.isStopped());
	}
}
