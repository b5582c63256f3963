package com.Ixsaza.newalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The album's tracks with the current track, the play order and the shuffle and repeat modes. Built from the
 * string arrays by a {@link PlaylistExpander}, or read back from its JSON file by a {@link PlaylistLoader}.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the playlist moves on: the user asked for it, or the current track ended. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum CreationType { AUTOMATIC }

	public String id;
	/** The same value as {@link #id}. */
	public String playlistId;
	public String name;
	public String sourceUrl;
	public String parentActivity;
	/** The assets folder that asset links are relative to; "" for the assets' root. */
	public String folder = "";
	public int version = 1;
	public List<AudioItem> items = new ArrayList<AudioItem>();
	/** The play order while shuffling: a permutation of the item indices. */
	public List<Integer> shuffleOrder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The same value as {@link #shuffleMode}, under the name the playlist manager carries. */
	public ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The same value as {@link #repeatMode}, under the name the playlist manager carries. */
	public RepeatMode repeat = RepeatMode.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;
	public int currentIndex = -1;
	/** The playback position in the current track, in milliseconds. */
	public int currentPosition;

	Playlist(String id, String name)
	{
		this.id = id;
		this.playlistId = id;
		this.name = name;
	}

	/** Reads the playlist that the loader has loaded. */
	public Playlist(PlaylistLoader loader, Context context, byte flags)
	{
		JSONObject json = loader.json;
		id = playlistId = json.optString("id", null);
		name = json.optString("name", null);
		sourceUrl = json.optString("sourceUrl", null);
		parentActivity = json.optString("parentActivity", null);
		folder = json.optString("folder", "");
		version = json.optInt("version", 1);
		currentIndex = json.optInt("currentIndex", -1);
		currentPosition = json.optInt("currentPosition", 0);
		shuffleMode = shuffle = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		repeatMode = repeat = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		playerState = AudioService.State.valueOf(json.optString("playerState", AudioService.State.Stopped.name()));
		JSONArray array = json.optJSONArray("items");
		for (int x = 0; array != null && x < array.length(); x++) {
			JSONObject o = array.optJSONObject(x);
			AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
				o.optString("link", null), AudioItem.Type.valueOf(o.optString("type", AudioItem.Type.AUDIO.name())));
			item.artist = o.optString("artist", null);
			item.album = o.optString("album", null);
			item.year = o.optString("year", null);
			items.add(item);
		}
		array = json.optJSONArray("shuffleOrder");
		if (array != null) {
			shuffleOrder = new ArrayList<Integer>();
			for (int x = 0; x < array.length(); x++) {
				shuffleOrder.add(array.optInt(x));
			}
		}
	}

	/** Whether the album's playlist is kept in its file and rebuilt by the playlist manager (a setting of the app). */
	public static boolean isExpandable(Context context)
	{
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/** Called before a playlist is compared with the service's; playlists hold no state that needs preparing. */
	public static void prepareSync()
	{
	}

	public int size()
	{
		return items == null ? 0 : items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getLink(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.link : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	public boolean isSameAs(Playlist other)
	{
		return other != null && ObjectUtils.equal(id, other.id);
	}

	/** Makes a new random play order. */
	public void shuffle()
	{
		List<Integer> order = new ArrayList<Integer>();
		for (int x = 0; x < size(); x++) {
			order.add(x);
		}
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/** The play order: the shuffle order while shuffling, else the items' order. */
	private List<Integer> playOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != size())) {
			shuffle();
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<Integer>();
		for (int x = 0; x < size(); x++) {
			order.add(x);
		}
		return order;
	}

	/** Moves one track back in play order, from the first to the last. */
	public boolean previous()
	{
		if (size() == 0) return false;
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex);
		currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
		currentPosition = 0;
		return true;
	}

	/**
	 * Moves on in play order. A manual step wraps from the last track to the first; at a track's end the repeat
	 * mode decides: the same track again, on and around, or no track after the last one.
	 * @return whether there is a track to play at the current index.
	 */
	public boolean next(AdvanceReason reason)
	{
		if (size() == 0) return false;
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			currentPosition = 0;
			return true;
		}
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex);
		if (position + 1 >= order.size() && reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
			return false;
		}
		currentIndex = order.get((position + 1) % order.size());
		currentPosition = 0;
		return true;
	}

	private JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("sourceUrl", sourceUrl);
		json.put("parentActivity", parentActivity);
		json.put("folder", folder);
		json.put("version", version);
		json.put("currentIndex", currentIndex);
		json.put("currentPosition", currentPosition);
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("playerState", playerState.name());
		JSONArray array = new JSONArray();
		for (AudioItem item : items) {
			array.put(new JSONObject().put("title", item.title).put("description", item.description)
				.put("link", item.link).put("artist", item.artist).put("album", item.album).put("year", item.year)
				.put("type", item.type.name()));
		}
		json.put("items", array);
		if (shuffleOrder != null) {
			json.put("shuffleOrder", new JSONArray(shuffleOrder));
		}
		return json;
	}

	/** Builds a playlist from the four track arrays (files, titles, descriptions, types). */
	public static class PlaylistExpander
	{
		public enum ExpanderState { RESOURCES, STARTED, EXPANDING, DONE, CANCELLED }

		public String playlistUrl;
		public volatile ExpanderState state = ExpanderState.STARTED;
		/** The same value as {@link #state}. */
		public volatile ExpanderState expanderState = ExpanderState.STARTED;
		public CreationType creationType;
		public ShuffleMode shuffleMode;
		/** Carried over from the playlist being rebuilt; wins over {@link #shuffleMode}. */
		public ShuffleMode shuffle;
		public RepeatMode repeatMode;
		/** Carried over from the playlist being rebuilt; wins over {@link #repeatMode}. */
		public RepeatMode repeat;
		public String parentActivity;
		public int currentIndex = -1;
		public int currentPosition;
		private final String id;
		private final String name;
		private String[] files = new String[0];
		private String[] titles;
		private String[] descriptions;
		private String[] types;

		public PlaylistExpander(Context context)
		{
			this(null, null);
		}

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public void setTrackArrays(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			setTrackArrays(files, titles, descriptions, types);
			if (!isCancelled()) {
				setState(ExpanderState.EXPANDING);
			}
			return this;
		}

		private void setState(ExpanderState newState)
		{
			state = expanderState = newState;
		}

		public void cancel()
		{
			setState(ExpanderState.CANCELLED);
		}

		public boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		}

		/** Builds the playlist; an item's missing title, description or type is left empty or taken as audio. */
		public Playlist build()
		{
			Playlist playlist = new Playlist(id != null ? id : playlistUrl, name);
			playlist.sourceUrl = playlistUrl;
			playlist.parentActivity = parentActivity;
			for (int x = 0; x < files.length && !isCancelled(); x++) {
				String type = types != null && x < types.length ? types[x] : "";
				playlist.items.add(new AudioItem(titles != null && x < titles.length ? titles[x] : "",
					descriptions != null && x < descriptions.length ? descriptions[x] : "", files[x],
					"live_stream".equals(type) ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.AUDIO));
			}
			if (shuffle != null || shuffleMode != null) {
				playlist.shuffleMode = playlist.shuffle = shuffle != null ? shuffle : shuffleMode;
			}
			if (repeat != null || repeatMode != null) {
				playlist.repeatMode = playlist.repeat = repeat != null ? repeat : repeatMode;
			}
			if (playlist.isValidIndex(currentIndex)) {
				playlist.currentIndex = currentIndex;
				playlist.currentPosition = currentPosition;
			}
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			if (!isCancelled()) {
				setState(ExpanderState.DONE);
			}
			return playlist;
		}
	}

	/** Saves a playlist to its JSON file and loads it back, with the time it was saved. */
	public static class PlaylistLoader
	{
		public enum LoaderState { LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state;
		/** When the loaded playlist was saved, in milliseconds since the epoch. */
		public long timestamp;
		private JSONObject json;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Reads the app's private file; a missing file throws FileNotFoundException, unreadable JSON IOException.
		 * A loader cancelled before or while reading stops and keeps no playlist.
		 */
		public void load(Context context, String path) throws IOException
		{
			if (!isCancelled()) {
				state = LoaderState.LOADING;
			}
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(path), StandardCharsets.UTF_8))) {
				for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
					text.append(line);
				}
			}
			if (isCancelled()) return;
			try {
				json = new JSONObject(text.toString());
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			state = LoaderState.DONE;
		}

		public void save(DataOutputStream output) throws IOException
		{
			try {
				output.write(playlist.toJson().put("timestamp", System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}
}
