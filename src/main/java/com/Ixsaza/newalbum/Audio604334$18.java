package com.Ixsaza.newalbum;

/** Shows the track info dialog without metadata. */
final class Audio604334$18 implements Runnable
{
    final Audio604334 owner;
    final AudioItem item;
    
    Audio604334$18(Audio604334 parent, AudioItem item)
    {
        owner = parent;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same sequence as the metadata path, but access$5500 runs before the fields are filled.
        owner.removeDialog(3);
        Audio604334.access$5300(owner);
        Audio604334.access$5500(owner);
        // Use the item's title for what's playing
        owner.trackInfoTitle = item.title;
        // No metadata available
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio604334.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
