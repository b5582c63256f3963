/*
 * Drives the album screen's music controls through Robolectric as a user would, and checks the
 * screen, the audio service and the playlist's stepping against expected strings. Each screen test
 * starts with open, which builds the activity, waits for rows and fetches the service. tap, click
 * and menu then act, and play advances the main looper's clock so the player and timers move.
 * shows folds title, times, seek bar, visible buttons and marked rows into one string, so one
 * assertEquals checks the whole screen. walk drives a Playlist directly with no screen, for the
 * stepping rules by repeat and shuffle mode.
 */
package com.Ixsaza.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The music controls of the album screen, driven as a user drives them. Tracks: 0:04, 0:06, 0:05. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * Set by open and shared by every helper. JUnit makes a fresh instance for each test, so each
	 * screen test must call open before any helper or these are still null.
	 */
	private ActivityController<Audio604334> controller;
	private Audio604334 screen;
	private AudioService service;
	private RecyclerView list;

	/**
	 * Returns only after the list shows at least one row, so tap and marked never index an empty
	 * list.
	 */
	private void open(Intent intent)
	{
		controller = Host.open(intent);
		screen = controller.get();
		list = screen.findViewById(R.id.recycler);
		Host.until(() -> list.getChildCount() > 0);
		service = Host.service(AudioService.class);
	}

	/**
	 * The child position is the track index only while every row is laid out, which holds for
	 * these three tracks. The wait means the next assertion sees the started track rather than one
	 * still preparing.
	 */
	private void tap(int row)
	{
		list.getChildAt(row).performClick();
		Host.until(() -> service.isPlaying());
	}

	/**
	 * Idles after the click so that posted work and broadcasts the click sets off have run before
	 * the test looks.
	 */
	private void click(int id)
	{
		screen.findViewById(id).performClick();
		Host.idle();
	}

	/**
	 * Goes through the shadow's clickMenuItem, which reaches the activity's options-item handling,
	 * instead of clicking a view.
	 */
	private void menu(int id)
	{
		shadowOf(screen).clickMenuItem(id);
		Host.idle();
	}

	/** Lets time pass: the player plays on and the screen's timers run. */
	private void play(int millis)
	{
		// idleFor moves the paused main looper's clock forward by millis and runs each delayed
		// task that falls due; Host.idle then lets follow-on work settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Host.idle();
	}

	/**
	 * Example from the first test: a progress of about 2100 ms divides down to 2, max is 6000,
	 * pause is visible and the second row is marked, giving "Evening Chord 0:02/0:06 bar 2s/6000
	 * pause ->-". An empty title leaves a leading space.
	 */
	private String shows()
	{
		Host.idle();
		SeekBar bar = screen.findViewById(R.id.seekbar);
		return Screens.text(screen, R.id.track_title) + " " + Screens.text(screen, R.id.time_current) + "/"
			+ Screens.text(screen, R.id.time_total) + " bar " + bar.getProgress() / 1000 + "s/" + bar.getMax()
			+ (visible(R.id.play) ? " play" : "") + (visible(R.id.pause) ? " pause" : "") + " " + marked();
	}

	/** The rows, the current one marked '>'. */
	private String marked()
	{
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Every row's background is read as a ColorDrawable; a colour of 0 counts as unmarked,
			// any other colour as the current row.
			rows.append(((ColorDrawable) list.getChildAt(i).getBackground()).getColor() != 0 ? '>' : '-');
		}
		return rows.toString();
	}

	private boolean visible(int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private MediaPlayer player()
	{
		// Reads the service's private player field by reflection, so a test can fire the shadow's
		// error listener on the very MediaPlayer the service uses.
		return ReflectionHelpers.getField(service, "player");
	}

	@Test
	public void tappingARowPlaysItsTrackAndTheControlsFollowThePlayer()
	{
		open(new Intent(Intent.ACTION_MAIN));
		tap(1);
		// Track 1 is Evening Chord, 0:06 long, so the bar's max is 6000. Pause shows because the
		// service is playing.
		assertEquals("Evening Chord 0:00/0:06 bar 0s/6000 pause ->-", shows());
		play(2100);
		assertEquals("Evening Chord 0:02/0:06 bar 2s/6000 pause ->-", shows());
	}

	@Test
	public void pauseBlinksTheTimePlayResumesStopResets()
	{
		open(new Intent(Intent.ACTION_MAIN));
		tap(0);
		play(1100);
		click(R.id.pause);
		assertTrue(service.isPaused() && visible(R.id.play) && !visible(R.id.pause));
		// The time text must be hidden 500 ms after the pause and shown again after another 500
		// ms, so the test samples both halves of one blink.
		play(500);
		assertTrue(!visible(R.id.time_current));
		play(500);
		assertTrue(visible(R.id.time_current));
		click(R.id.play);
		assertTrue(service.isPlaying() && visible(R.id.pause));
		// 1100 ms were played before the pause, so the position divided by 1000 is 1: play resumed
		// where it stopped, not from zero.
		assertEquals(1, service.getCurrentPosition() / 1000);
		menu(R.id.stop);
		assertTrue(service.isStopped());
		// Stop keeps the first row marked, empties the title (hence the leading space) and puts
		// time, bar and button back to the start.
		assertEquals(" 0:00/0:04 bar 0s/4000 play >--", shows());
		// Closing the screen while paused ends the blink
		tap(0);
		click(R.id.pause);
		controller.pause().stop().destroy();
		play(500);
		assertTrue(visible(R.id.time_current));
	}

	@Test
	public void aPlayerErrorShowsItsMessageInTheTitleLine()
	{
		open(new Intent(Intent.ACTION_MAIN));
		tap(1);
		// MEDIA_ERROR_UNKNOWN with extra 0 reaches the service's error listener. The expected line
		// has the message before the title, the position at 0:00 and play offered again.
		shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		Host.idle();
		assertEquals("Unable to play Evening Chord 0:00/0:06 bar 0s/6000 play ->-", shows());
	}

	@Test
	public void previousAndNextMoveThePlayerOrElseTheListSelection()
	{
		open(new Intent(Intent.ACTION_MAIN));
		tap(0);
		click(R.id.next);
		assertEquals("Evening Chord 0:00/0:06 bar 0s/6000 pause ->-", shows());
		// From index 1, one previous gives 0 and a second wraps to the last track, 2, Night Pulse.
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Night Pulse 0:00/0:05 bar 0s/5000 pause -->", shows());
		// Another screen's playlist takes the service: the buttons move this list's selection only
		menu(R.id.stop);
		Playlist other = new Playlist.PlaylistExpander("other", "Other").build();
		service.setPlaylist(other);
		// With another playlist in the service, next from the marked third row wraps to the first.
		// Two prevs then go from 0 to 2 to 1, and the service stays stopped with the other
		// playlist.
		click(R.id.next);
		assertEquals(">--", marked());
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("->-", marked());
		assertTrue(service.isStopped() && service.getPlaylist() == other);
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		open(new Intent(Intent.ACTION_MAIN));
		tap(1);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// x sits four sixths of the way along the track between the paddings. On the 6000 ms
		// Evening Chord this maps to 4000 ms.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 4 / 6f;
		// A down and an up at the same point and time make a tap, which moves the bar's progress
		// there and the player's position with it.
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		Host.idle();
		assertEquals(4, service.getCurrentPosition() / 1000);
		assertEquals("Evening Chord 0:04/0:06 bar 4s/6000 pause ->-", shows());
	}

	@Test
	public void aTrackEndAdvancesByTheRepeatModeInShuffleOrder()
	{
		open(new Intent(Intent.ACTION_MAIN));
		tap(2);
		// Night Pulse is 0:05 and the last track. With repeat off, 5000 ms ends it and nothing
		// follows, so the service stops.
		play(5000);
		assertTrue(service.isStopped());
		menu(R.id.repeat_mode_single);
		tap(2);
		// With repeat-one, 5100 ms ends the track and restarts it, so the position is back under
		// one second.
		play(5100);
		assertTrue(service.isPlaying() && service.getCurrentPosition() < 1000);
		assertEquals("Night Pulse 0:00/0:05 bar 0s/5000 pause -->", shows());
		menu(R.id.repeat_mode_all);
		// Repeat-all from the last track wraps to index 0, Morning Tone.
		play(5000);
		assertEquals("Morning Tone 0:00/0:04 bar 0s/4000 pause >--", shows());
		menu(R.id.shuffle_mode_on);
		List<Integer> order = service.getPlaylist().shuffleOrder;
		play(4000);
		// The next index is the entry after 0's place in shuffleOrder, modulo 3 tracks. For order
		// [2, 0, 1], indexOf(0) is 1, so index 1 follows. Morning Tone's 4000 ms ends the track.
		assertEquals((int) order.get((order.indexOf(0) + 1) % 3), service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void shuffleAndRepeatAreSetSavedAndReachTheService()
	{
		open(new Intent(Intent.ACTION_MAIN));
		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle), repeat = screen.findViewById(R.id.indicator_repeat);
		ImageView playButton = screen.findViewById(R.id.play);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// The shuffle indicator counts as on when its colour filter equals the play button's.
		assertEquals(playButton.getColorFilter(), shuffle.getColorFilter());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		// The first repeat click gives repeat-one and the second gives repeat-all, each with its
		// own icon.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.ShuffleMode.SHUFFLE + " " + Playlist.RepeatMode.ALL_TRACKS, service.getShuffleMode() + " " + service.getRepeatMode());
		controller.pause().stop().destroy();
		open(new Intent(Intent.ACTION_MAIN));
		// The reopened screen's saved settings may reach the service after open returns, so the
		// test waits for repeat-all before it checks shuffle.
		Host.until(() -> service.getPlaylist() != null && service.getPlaylist().repeatMode == Playlist.RepeatMode.ALL_TRACKS);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		shuffle = screen.findViewById(R.id.indicator_shuffle);
		assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
		Menu options = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked() && options.findItem(R.id.repeat_mode_all).isChecked());
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL + " " + Playlist.RepeatMode.ONE_TRACK, service.getShuffleMode() + " " + service.getRepeatMode());
		// Turning shuffle off must give the indicator a different filter from the play button's.
		assertTrue(!shuffle.getColorFilter().equals(((ImageView) screen.findViewById(R.id.play)).getColorFilter()));
	}

	@Test
	public void theAutoPlayTrackExtraPlaysThatTrack()
	{
		// The extra's value 2 picks the third track, Night Pulse, with no tap.
		open(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
		Host.until(() -> service.isPlaying());
		assertEquals("Night Pulse 0:00/0:05 bar 0s/5000 pause -->", shows());
	}

	/** Steps from an index: n next, e track ended, p previous; each visited index, x where the step refused. */
	private static String walk(Playlist list, int from, String steps)
	{
		// Example: four tracks, repeat off, from 0 with "eeeenp" gives 1, 2, 3, then x where the
		// end refuses, then n wraps to 0 and p wraps back to 3.
		list.setCurrentIndex(from);
		StringBuilder out = new StringBuilder();
		for (char step : steps.toCharArray()) {
			boolean moved = step == 'p' ? list.previous()
				: list.next(step == 'n' ? Playlist.AdvanceReason.MANUAL : Playlist.AdvanceReason.TRACK_ENDED);
			// A refused step appends x and leaves the index where it was, so the next step starts
			// from the same place.
			out.append(moved ? String.valueOf(list.getCurrentIndex()) : "x");
		}
		return out.toString();
	}

	@Test
	public void playlistAdvancesByRepeatAndShuffleToTheEnds()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		// An empty playlist refuses both next and previous from -1.
		assertEquals("xx", walk(expander.build(), -1, "np"));
		expander.setTrackArrays(new String[] { "a", "b", "c", "d" }, null, null, null);
		Playlist list = expander.build();
		assertEquals("123x03", walk(list, 0, "eeeenp"));
		// -1 means nothing is selected; a manual next from there starts at 0.
		assertEquals("0", walk(list, -1, "n"));
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With repeat-one, a track end stays on 2 both times, while a manual next still moves on
		// to 3.
		assertEquals("223", walk(list, 2, "een"));
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With repeat-all, ends wrap 3 to 0 and then go to 1; previous goes back to 0 and next
		// returns to 1.
		assertEquals("0101", walk(list, 3, "eepn"));
		list.repeatMode = Playlist.RepeatMode.OFF;
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffleOrder = Arrays.asList(2, 0, 3, 1);
		// Shuffle with order 2, 0, 3, 1 and repeat off: track ends from 2 visit 0, 3 and 1, then
		// refuse at the order's end. A manual next wraps to the order's start, 2.
		assertEquals("031x2", walk(list, 2, "eeeen"));
		// Previous walks the order backwards from 2 with wrap, giving 1 and then 3; next then
		// follows it forward to 1 and wraps to 2.
		assertEquals("1312", walk(list, 2, "ppnn"));
		list.shuffleOrder = null;
		// With shuffleOrder null, next builds a new one. Sorting it shows it holds each of the
		// four indices once.
		list.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(Arrays.asList(0, 1, 2, 3), list.shuffleOrder.stream().sorted().collect(Collectors.toList()));
	}

	@Test
	public void theServiceBroadcastsItsStatesInOrder()
	{
		open(new Intent(Intent.ACTION_MAIN));
		List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR" }) {
			filter.addAction("com.Ixsaza.newalbum.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Bundle extras = intent.getExtras();
				// Strips the 30-character prefix "com.Ixsaza.newalbum.broadcast." and adds the
				// value of the first extra only, if there is one.
				heard.add(intent.getAction().substring(30) + (extras != null ? " " + extras.get(extras.keySet().iterator().next()) : ""));
			}
		}, filter);
		tap(2);
		click(R.id.pause);
		click(R.id.play);
		play(5000);
		// TRACK_CHANGED carries no extras. The final Stopped comes from Night Pulse, the last
		// track, ending within the 5000 ms.
		assertEquals("[STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Night Pulse, TRACK_CHANGED, STATE_CHANGED Playing, "
			+ "STATE_CHANGED Paused, STATE_CHANGED Playing, STATE_CHANGED Stopped]", heard.toString());
	}

	@Test
	public void aPlayOfAnotherPlaylistLoadsItThenPlays()
	{
		open(new Intent(Intent.ACTION_MAIN));
		String id = service.getPlaylist().id;
		// Pausing and stopping the screen must write the playlist file; the wait below checks that
		// it exists.
		controller.pause().stop();
		Host.until(() -> screen.getFileStreamPath("Audio604334_playlist.json").exists());
		Host.idle();
		// After this the PLAY intent's playlist id no longer matches the service's playlist, so
		// the load intent has to run before playback.
		service.setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
		Intent load = Audio604334_PlaylistManager.createLoadIntent(screen, "Audio604334_playlist.json");
		// PLAY names track 1 and the saved playlist's id, and carries an immutable PendingIntent
		// for the manager's load of the saved file.
		screen.startService(new Intent("com.Ixsaza.newalbum.audio.action.PLAY", null, screen, AudioService.class)
			.putExtra("com.Ixsaza.newalbum.extra.TRACK_INDEX", 1).putExtra("com.Ixsaza.newalbum.extra.PLAYLIST_ID", id)
			.putExtra("com.Ixsaza.newalbum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(screen, 1, load, PendingIntent.FLAG_IMMUTABLE)));
		Host.until(() -> service.isPlaying());
		// After the load the service holds the saved id again and plays track 1, Evening Chord,
		// and autoPlayState reads 0.
		assertEquals(id + " Evening Chord 0", service.getPlaylist().id + " " + service.getNowPlayingText() + " " + service.autoPlayState);
	}
}
