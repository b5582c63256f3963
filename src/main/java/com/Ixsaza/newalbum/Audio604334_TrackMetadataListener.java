package com.Ixsaza.newalbum;

/** Shows the track info dialog using the retrieved metadata. */
final class Audio604334_TrackMetadataListener implements TrackMetadataListener
{
    final Audio604334 owner;
    final AudioItem item;
    
    Audio604334_TrackMetadataListener(Audio604334 parent, AudioItem item)
    {
        owner = parent;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata metadata)
    {
        // The progress dialog is removed before the track info dialog is shown, so it is rebuilt
        // the next time it is needed.
        owner.removeDialog(Audio604334.PROGRESS_DIALOG);
        owner.savePlaybackState();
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
        owner.updateServiceState();
        // The flag is set before the dialog is shown. In this path stopProgressUpdates runs after
        // the fields are filled.
        owner.showingTrackInfo = true;
        owner.stopProgressUpdates();
        owner.showDialog(Audio604334.SHOW_TRACK_INFO_DIALOG);
    }
}
