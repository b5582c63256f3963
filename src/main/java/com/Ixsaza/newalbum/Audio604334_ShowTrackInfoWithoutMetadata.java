package com.Ixsaza.newalbum;

/** Shows the track info dialog without metadata. */
final class Audio604334_ShowTrackInfoWithoutMetadata implements Runnable
{
    final Audio604334 owner;
    final AudioItem item;
    
    Audio604334_ShowTrackInfoWithoutMetadata(Audio604334 parent, AudioItem item)
    {
        owner = parent;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same sequence as the metadata path, but stopProgressUpdates runs before the fields are
        // filled.
        owner.removeDialog(Audio604334.PROGRESS_DIALOG);
        owner.savePlaybackState();
        owner.stopProgressUpdates();
        // Use the item's title for what's playing
        owner.trackInfoTitle = item.title;
        // No metadata available
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateServiceState();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio604334.SHOW_TRACK_INFO_DIALOG);
    }
}
