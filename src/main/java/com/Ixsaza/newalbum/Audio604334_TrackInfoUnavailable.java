package com.Ixsaza.newalbum;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a long toast saying track info is unavailable.
 */
final class Audio604334_TrackInfoUnavailable implements Runnable
{
    final Audio604334 owner;
    
    Audio604334_TrackInfoUnavailable(Audio604334 parent)
    {
        owner = parent;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio604334.PROGRESS_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
