package com.Ixsaza.newalbum;

import android.os.AsyncTask;

/**
 * A task that reads a track's metadata in the background. The screen keeps the running one so that it can
 * cancel it; a cancelled task delivers no result.
 * @param <Params> - what the task reads from: a link or an asset's file descriptor.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Track> {
}
