package com.Ixsaza.newalbum;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio604334$19 implements Runnable
{
    final Audio604334 owner;
    
    Audio604334$19(Audio604334 parent)
    {
        owner = parent;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
