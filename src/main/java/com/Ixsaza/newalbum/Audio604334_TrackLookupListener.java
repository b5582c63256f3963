package com.Ixsaza.newalbum;

/** Listener for the {@link Track} looked up for an audio item. */
final class Audio604334_TrackLookupListener implements TrackLookup.Listener
{
    final Audio604334 owner;
    final AudioItem item;
    
    Audio604334_TrackLookupListener(Audio604334 parent, AudioItem item)
    {
        owner = parent;
        this.item = item;
    }

    @Override
    public final void onTrackFound(Track t)
    {
        // Hand the track over to the activity
        owner.showTrackInfo(item, t);
    }
    
    @Override
    public final void onLookupError(String s, int i)
    {
        // Codes -3 and -1 both keep the message in lastBadHtml. Any other code is ignored.
        switch (i)
        {
        case -3: /* FALL THROUGH to -1 */
        case -1: owner.lastBadHtml = s;
        default:
        }
    }
}
