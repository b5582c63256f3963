package com.Ixsaza.newalbum;

/** Shows the track info dialog using the retrieved metadata. */
final class Audio604334$17 implements TrackMetadataListener
{
    final Audio604334 owner;
    final AudioItem item;
    
    Audio604334$17(Audio604334 parent, AudioItem item)
    {
        owner = parent;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata metadata)
    {
        // Dialog 3 is removed before dialog 2 is shown, so it is rebuilt the next time it is
        // needed.
        owner.removeDialog(3);
        Audio604334.access$5300(owner);
        // Use the item's title for what's playing
        owner.trackInfoTitle = item.title;
        // Fill in the metadata, if there is any
        if (null != metadata)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else
        {
            // With no metadata, the fields are blanked rather than left holding values from a
            // previously shown track.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio604334.access$5100(owner);
        // The flag is set before showDialog(2). In this path access$5500 runs after the fields are
        // filled.
        owner.showingTrackInfo = true;
        Audio604334.access$5500(owner);
        owner.showDialog(2);
    }
}
