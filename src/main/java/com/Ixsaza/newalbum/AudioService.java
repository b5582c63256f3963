package com.Ixsaza.newalbum;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
Plays the tracks of a playlist with a MediaPlayer. Clients bind to it (START) and drive it with
started intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT); it reports through local broadcasts.
*/
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** The player's state, broadcast by name in STATE_CHANGED. */
	public enum State {Preparing, Playing, Paused, Stopped}

	private static final String ACTION = "com.Ixsaza.newalbum.audio.action.";
	private static final String BROADCAST = "com.Ixsaza.newalbum.broadcast.";
	private static final String EXTRA = "com.Ixsaza.newalbum.extra.";

	/** The running service, reached by the static playlist manager callbacks on the main thread. */
	private static AudioService running;

	/** 1 while a PLAY waits for its playlist to load, else 0; clients clear it when they hand over a playlist. */
	public int autoPlayState;
	private String autoPlayPlaylistId;
	private int autoPlayIndex;

	private MediaPlayer player;
	private boolean prepared;
	private State state = State.Stopped;
	private Playlist playlist;
	/** The track the player holds; null when stopped. */
	private AudioItem item;

	/**
	Called by the playlist manager (on its worker thread) with a loaded playlist: a PLAY that waits
	for it plays now, and a service playing the same playlist takes it, keeping its current track.
	*/
	public static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (running != null) running.takePlaylist(loaded);
		});
	}

	/** Called by the playlist manager (on its worker thread) after an expansion; same as a load. */
	public static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			// Another playlist is wanted: load it and play the index once it arrives
			if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
				autoPlayPlaylistId = id;
				autoPlayIndex = index;
				setAutoPlay(true);
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					setAutoPlay(false);
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			if (state == State.Playing) {
				player.pause();
				setPosition(player.getCurrentPosition());
				setState(State.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) open();
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) open();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		running = null;
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			open();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		error();
		return true;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands the service a playlist; its player state follows the service. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) playlist.playerState = state;
	}

	/** Turns on or off the play that waits for its playlist to load. */
	public void setAutoPlay(boolean autoPlay) {
		autoPlayState = autoPlay ? 1 : 0;
	}

	public State getState() {
		return state;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** True when the current track plays from a remote link or a live stream, not a file or asset. */
	public boolean isStreaming() {
		return item != null && (item.isRemote() || item.type.isLiveStream());
	}

	/** The track the player holds (preparing, playing or paused), else null. */
	public AudioItem getCurrentItem() {
		return item;
	}

	/** The current track's title while preparing, playing or paused, else "". */
	public String getNowPlayingText() {
		return item != null ? item.title : "";
	}

	/** The track's length in ms, -1 when not prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** The position in the track in ms, -1 when not prepared. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Seeks the prepared track to ms and broadcasts POSITION_CHANGED. */
	public void seekTo(int ms) {
		if (!prepared) return;
		player.seekTo(ms);
		setPosition(ms);
		broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) playlist.repeatMode = playlist.repeat = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	Plays the track at index of the playlist; -1 plays the current index (or 0). The track the
	player already holds resumes when paused and goes on when preparing or playing.
	*/
	private void play(int index) {
		if (playlist == null) return;
		if (index == -1) index = Math.max(playlist.getCurrentIndex(), 0);
		if (state != State.Stopped && playlist.isCurrentIndex(index) && AudioItem.isSameTrack(item, playlist.getItem(index))) {
			if (state == State.Paused) {
				player.start();
				setState(State.Playing);
			}
			return;
		}
		playlist.setCurrentIndex(index);
		open();
	}

	/** Prepares the playlist's current track; it starts once prepared. */
	private void open() {
		item = playlist.getCurrentItem();
		if (item == null) {
			stop();
			return;
		}
		prepared = false;
		setPosition(0);
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		} else {
			player.reset();
		}
		setState(State.Preparing);
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				try (AssetFileDescriptor fd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + '/' + item.link : item.link)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				player.setDataSource(item.link);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			error();
		}
	}

	/** Stops, then broadcasts ERROR, so the message stays in the screen's title line. */
	private void error() {
		String title = item.title;
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
	}

	private void stop() {
		if (player != null) player.reset();
		prepared = false;
		item = null;
		setPosition(0);
		setState(State.Stopped);
		stopSelf();
	}

	/** Takes a loaded or expanded playlist: see onPlaylistLoaded. */
	private void takePlaylist(Playlist loaded) {
		if (autoPlayState != 0 && autoPlayPlaylistId.equals(loaded.id)) {
			setAutoPlay(false);
			setPlaylist(loaded);
			play(autoPlayIndex);
		} else if (loaded.isSameAs(playlist)) {
			for (int i = 0; item != null && i < loaded.size(); i++) {
				if (AudioItem.isSameTrack(item, loaded.getItem(i))) {
					loaded.setCurrentIndex(i);
					break;
				}
			}
			setPlaylist(loaded);
		}
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) playlist.playerState = newState;
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
	}

	private void setPosition(int ms) {
		if (playlist != null) playlist.currentPosition = ms;
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
