/*
 * Tests the track-info dialog from a row's context menu. A progress dialog shows first, then an
 * info dialog, for an asset track or a live stream whose status page a local HttpServer serves at
 * /7.html. hits counts page requests, which proves a page is fetched once across a rotation or a
 * reopen. The answer latch can hold the response so a test can cancel mid-fetch. statusPageParser
 * checks ShoutcastMetadataTask.parse directly. writePlaylist and choose are static so
 * SoundShareTest can use them too.
 */
package com.Ixsaza.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from the context menu: the progress dialog, then the info dialog for an asset or a live stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private HttpServer server;
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * The count of one is released by a test or by stop(). The handler waits on it only when
	 * openStream was given wait.
	 */
	private final CountDownLatch answer = new CountDownLatch(1);

	@After
	public void stop()
	{
		// Counted down before stopping, so a handler thread blocked in await returns. server stays
		// null in tests that serve no page.
		answer.countDown();
		if (server != null) server.stop(0);
	}

	/** Writes the playlist file that the playlist manager loads, holding the given items (JSON objects). */
	static void writePlaylist(String... items) throws IOException
	{
		// Mode 0 is MODE_PRIVATE, which replaces any earlier file.
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio604334_playlist.json", 0)) {
			// For items a and b, this writes {"id":"album","items":[a,b],"timestamp":...}, with
			// the time one second before now.
			out.write(("{\"id\":\"album\",\"items\":[" + String.join(",", items) + "],\"timestamp\":"
				+ (System.currentTimeMillis() - 1000) + "}").getBytes("UTF-8"));
		}
	}

	/** Long-presses the row and picks the entry from the context menu that opens. */
	static void choose(Audio604334 screen, int row, int label)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Host.until waits until the list has the row, since it may fill after the screen opens.
		Host.until(() -> list.getChildCount() > row);
		list.getChildAt(row).performLongClick();
		// The context menu is the latest AlertDialog's list. Entries are matched by their text
		// against the label string.
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			if (menu.getItemAtPosition(i).toString().equals(screen.getString(label))) {
				menu.performItemClick(null, i, 0);
				return;
			}
		}
		// Reached only when no entry's text equals the label.
		throw new AssertionError("no entry " + screen.getString(label));
	}

	/** Serves a status page on 127.0.0.1 (held until answer counts down if wait) and writes a playlist with its stream. */
	private ActivityController<Audio604334> openStream(String page, boolean wait) throws Exception
	{
		// Port 0 lets the system choose a free port, read back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html is served, while stream links end in /stream, so every hit counted here is
		// a status-page request.
		server.createContext("/7.html", exchange -> {
			hits.incrementAndGet();
			try {
				// With wait set, the handler thread blocks until answer counts down. An interrupt
				// becomes an IOException.
				if (wait) answer.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			byte[] body = page.getBytes("UTF-8");
			// The Content-Length is the body's byte count, so the response ends exactly with the
			// page.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Started and stopped at once to get a port with nothing listening, used for the "Gone"
		// row.
		HttpServer dead = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		dead.start();
		dead.stop(0);
		writePlaylist(stream("Radio", server.getAddress().getPort()), stream("Gone", dead.getAddress().getPort()));
		return Host.open(new Intent(Intent.ACTION_MAIN));
	}

	private static String stream(String title, int port)
	{
		return "{\"title\":\"" + title + "\",\"description\":\"" + title + " live\",\"link\":\"http://127.0.0.1:" + port
			+ "/stream\",\"type\":\"LIVE_STREAM\"}";
	}

	private static Dialog infoDialog()
	{
		// The progress dialog is also the latest dialog for a while, so the condition requires a
		// title_text view.
		Host.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id)
	{
		TextView view = dialog.findViewById(id);
		// Returns null for GONE and INVISIBLE views alike, so tests can assert that a field is
		// hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void assetTrackShowsProgressThenInfoAlsoAfterARotationWhileFetching()
	{
		ActivityController<Audio604334> controller = Host.open(new Intent(Intent.ACTION_MAIN));
		Audio604334 screen = controller.get();
		choose(screen, 0, R.string.audio_context_menu_track_info);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Dialog info = infoDialog();
		assertFalse(progress.isShowing());
		// For an asset, the title text holds the title twice with a blank line between.
		assertEquals("Morning Tone\n\nMorning Tone", text(info, R.id.title_text));
		assertEquals("A rising sine tone to open the album.", text(info, R.id.description_text));
		info.dismiss();
		choose(screen, 1, R.string.audio_context_menu_track_info);
		// Recreated while the second fetch runs, and the info dialog must still appear on the new
		// screen.
		controller.recreate(); // the new screen loads its playlist again from the file
		assertEquals("Evening Chord\n\nEvening Chord", text(infoDialog(), R.id.title_text));
	}

	@Test
	public void liveStreamShowsItsStatusPageAndKeepsItAcrossARotation() throws Exception
	{
		// Per statusPageParser: 3 listeners, status 1, peak 10, max 100, 2 unique, 128 kbps. The
		// title is everything after the sixth comma.
		ActivityController<Audio604334> controller = openStream("<html><body>3,1,10,100,2,128,Band - Song, live</body></html>", false);
		Audio604334 screen = controller.get();
		choose(screen, 0, R.string.audio_context_menu_track_info);
		Dialog info = infoDialog();
		String status = "Online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps";
		assertEquals("Radio\n\nBand - Song, live", text(info, R.id.title_text));
		assertEquals(status, text(info, R.id.shoutcast_text));
		assertEquals("Radio live", text(info, R.id.description_text));
		assertNull(text(info, R.id.artist_text));
		controller.recreate();
		Host.idle();
		Dialog again = ShadowDialog.getLatestDialog();
		// A new dialog instance shows the same content after recreate. hits staying at 1 proves
		// the page was not fetched again.
		assertNotSame(info, again);
		assertTrue(again.isShowing());
		assertEquals("Radio\n\nBand - Song, live", text(again, R.id.title_text));
		assertEquals(status, text(again, R.id.shoutcast_text));
		assertEquals(1, hits.get());
	}

	@Test
	public void badPageOrNoServerShowsTheItemAloneAndABadLinkIsNotFetchedAgain() throws Exception
	{
		Audio604334 screen = openStream("<html><body>Server busy</body></html>", false).get();
		choose(screen, 0, R.string.audio_context_menu_track_info);
		Dialog info = infoDialog();
		// An unparsable page leaves only the item's title, with no status text.
		assertEquals("Radio", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		((AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
		choose(screen, 0, R.string.audio_context_menu_track_info);
		assertTrue(infoDialog().isShowing());
		// Reopening the info for the same link shows a dialog without a new request.
		assertEquals(1, hits.get());
		info.dismiss();
		choose(screen, 1, R.string.audio_context_menu_track_info);
		Host.until(() -> "Gone".equals(text(infoDialog(), R.id.title_text)));
		// After the failed connection for "Gone", lastBadHtml still holds Radio's link.
		assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", screen.lastBadHtml);
	}

	@Test
	public void cancelClosesTheProgressDialogAndNoInfoFollows() throws Exception
	{
		Audio604334 screen = openStream("0,1,0,10,0,64,Song", true).get();
		choose(screen, 0, R.string.audio_context_menu_track_info);
		// hits reaching 1 shows that the request has arrived and the handler is now blocked on
		// answer.
		Host.until(() -> hits.get() == 1);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		MetadataTask task = screen.pendingTask;
		progress.cancel();
		Host.idle();
		assertFalse(progress.isShowing());
		answer.countDown();
		Host.until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		Host.idle();
		// Once the held task finishes, the latest dialog is still the cancelled progress dialog,
		// no info is showing, and pendingTask has been cleared.
		assertTrue(ShadowDialog.getLatestDialog() == progress && !screen.showingTrackInfo && screen.pendingTask == null);
	}

	@Test
	public void statusPageParser()
	{
		Track track = ShoutcastMetadataTask.parse("<html><body>3,1,10,100,2,128,A, B, C</body></html>");
		assertEquals("A, B, C 3 1 10 100 2 128", track.getTitle() + " " + track.currentListeners + " " + track.status + " "
			+ track.peakListeners + " " + track.maxListeners + " " + track.uniqueListeners + " " + track.bitrate);
		// Six fields with nothing after the sixth comma parse to an empty title.
		assertEquals("", ShoutcastMetadataTask.parse("0,0,0,0,0,0,").getTitle());
		assertNull(ShoutcastMetadataTask.parse("<html><body>3,1,10</body></html>"));
		// Too few fields, or a field that is not a number, makes parse return null.
		assertNull(ShoutcastMetadataTask.parse("3,1,ten,100,2,128,Song"));
	}
}
