package com.Ixsaza.newalbum;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset, a file or a remote link. */
public class AudioItem implements Parcelable
{
	/** The kind of track, read from the track types array ("audio", "live_stream"). */
	public enum Type
	{
		AUDIO, LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Every call to empty() returns this same instance.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

	public String title;
	public String description;
	public String link;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String title, String description, String link, Type type)
	{
		this.title = title;
		this.description = description;
		this.link = link;
		this.type = type;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isRemote()
	{
		return link != null && (link.startsWith("http://") || link.startsWith("https://"));
	}

	public boolean isAsset()
	{
		return link != null && link.length() > 0 && !link.startsWith("/") && !link.contains("://");
	}

	public boolean isDownloadable()
	{
		return isRemote();
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b)
	{
		// Compares links only, ignoring case; false when either item or a's link is null, and
		// equalsIgnoreCase gives false for a null b.link.
		return a != null && b != null && a.link != null && a.link.equalsIgnoreCase(b.link);
	}

	/** The last segment of a link's path. */
	public static String getFilename(String link)
	{
		return link == null ? "" : link.substring(link.lastIndexOf('/') + 1);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AudioItem)) return false;
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(description, other.description)
			&& ObjectUtils.equal(link, other.link) && ObjectUtils.equal(artist, other.artist)
			&& ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year) && type == other.type;
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(title, description, link, artist, album, year, type);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The array order is the format: createFromParcel reads artist, album and year from
		// indexes 3 to 5 and type from 6, so both must change together.
		out.writeStringArray(new String[] { title, description, link, artist, album, year, type.name() });
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			String[] v = in.createStringArray();
			AudioItem item = new AudioItem(v[0], v[1], v[2], Type.valueOf(v[6]));
			item.artist = v[3];
			item.album = v[4];
			item.year = v[5];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
