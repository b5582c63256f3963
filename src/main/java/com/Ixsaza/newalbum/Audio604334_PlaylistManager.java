package com.Ixsaza.newalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.Ixsaza.newalbum.Playlist.PlaylistExpander;
import com.Ixsaza.newalbum.Playlist.PlaylistExpander.ExpanderState;
import com.Ixsaza.newalbum.Playlist.PlaylistLoader;
import com.Ixsaza.newalbum.Playlist.PlaylistLoader.LoaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves playlists in the background. The
 * IntentService superclass manages starting and stopping the service and
 * dispatching each Intent to <code>onHandleIntent()</code>. Results are
 * reported through local broadcasts.
 */
public class Audio604334_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile. Other
     * components read the copy persisted by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each service instance. An IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because CANCEL sets the state from onStartCommand on the main thread while
     * onHandleIntent works on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared here. Only a new service instance starts with false
     * again.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio604334_PlaylistManager()
    {
        super("Audio604334_PlaylistManager");
    }

    /** Intent used to load a playlist. */
    static Intent createLoadIntent(Context ctx, String filePath)
    {
        // A max age of 0 disables the age check in loadPlaylist. Without this extra,
        // onHandleIntent uses a default of 86400000 ms (24 h).
        Intent intent = new Intent(Actions.LOAD, null, ctx, Audio604334_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME, filePath);
        intent.putExtra(Extras.MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /* Uses a PlaylistLoader to load a file and return a Playlist instance,
     * or null if the data is missing, stale, cancelled or failed to load. */
    private Playlist loadPlaylist(String filePath, long maxAge)
    {
        // Stored in the field before loading starts, so CANCEL and onDestroy can reach a load
        // already in progress.
        loader = new PlaylistLoader();
        Playlist playlist = null;
        if (null != loader)
        {
            try
            {
                // Taken before the load, so time spent loading does not count towards the data's
                // age.
                long loadTime = System.currentTimeMillis(); // Time the load started, for the age check
                loader.load(this, filePath);
                // Only use the data if loading was neither cancelled nor failed
                if (!loader.isCancelled() && loader.state != LoaderState.FAILED)
                {
                    // Check age of the saved data
                    long millisecs = loadTime - loader.timestamp;
                    // A max age of 0 or less accepts any age. A timestamp later than the start
                    // time counts as stale. Example: a max age of 86400000 with data saved
                    // 90000000 ms earlier gives STALE and null.
                    if (maxAge <= 0l || (millisecs >= 0 && millisecs <= maxAge))
                    {
                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and sends its broadcast.
                        playlist = new Playlist(loader, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        // Stale data yields null, so the caller sends PLAYLIST_NOT_LOADED carrying
                        // the STALE status. A cancelled or failed load leaves the status the
                        // caller set.
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Getter to retrieve the current status of the PlaylistManager, obtained
     * from the SharedPreferences for the manager.
     * 
     * @return The current status enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name and the "STATUS" key must match those written in setStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.Ixsaza.newalbum.Audio604334.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored name is not a current enum
            // constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Getter to retrieve the constant prefix of the manager's actions and
     * broadcasts.
     * 
     * @return The constant action prefix.
     */
    public static String getActionPrefix()
    {
        return PREFIX;
    }

    /**
     * Static setter to set the shared playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Method for saving a playlist. Creates a {@link PlaylistLoader} for the
     * playlist and writes it to a local file through
     * {@link PlaylistLoader#save(DataOutputStream)}. A broadcast reports
     * whether saving succeeded.
     * 
     * @param currentPlaylist The playlist to be written.
     * @param filePath The name of a local file to be written.
     */
    private void savePlaylist(Playlist currentPlaylist, String filePath)
    {
        // Make sure we have a valid filename and data before we begin writing
        if (currentPlaylist == null || filePath == null || "".equals(filePath))
        {
            // With a null filePath, the error broadcast carries no FILENAME extra.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null); // Broadcasts that saving was unsuccessful
            return;
        }

        // Set up the state and see if we can create instance
        setStatus(PlaylistStatus.SAVING);
        // Replaces the load loader in the field, so CANCEL now targets this save loader. onDestroy
        // leaves it alone while the status is SAVING.
        loader = new PlaylistLoader(currentPlaylist);
        if (null == loader)
        {
            return;
        }

        try
        {
            loader.state = LoaderState.SAVING;

            DataOutputStream output = null;
            try
            {
                // openFileOutput writes into the app's private files directory. filePath must be a
                // bare file name, because Android rejects path separators.
                output = new DataOutputStream(new BufferedOutputStream(openFileOutput(filePath, MODE_PRIVATE)));
                loader.save(output);
                loader.state = LoaderState.DONE;
            }
            catch (IOException saveFailed)
            {
                loader.state = LoaderState.FAILED;
                // Rethrown so the outer catch sets ERROR_SAVING and sends the error broadcast.
                throw saveFailed; // Rethrow for the outer catch
            }
            finally
            {
                if (output != null)
                {
                    try
                    {
                        // Flushing pushes out the buffered bytes. A failure here is also reported
                        // as ERROR_SAVING, even though loader.state is already DONE.
                        try
                        {
                            output.flush();
                        }
                        finally
                        {
                            output.close();
                        }
                    }
                    catch (IOException e2)
                    {
                        throw e2; // Rethrow for the outer catch
                    }
                }
            }

            // Notify receivers on a successful save
            setStatus(PlaylistStatus.SAVED);
            // The success broadcast carries only FILENAME, not the playlist ID.
            Intent localIntent = new Intent();
            localIntent.setAction(Broadcast.PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(Extras.FILENAME, filePath);
            broadcastManager.sendBroadcast(localIntent);
            return;
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        // Reached only after an IOException. Success returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    /**
     * Setter to set the current status for the PlaylistManager. The setter
     * writes the new status to the SharedPreferences on the manager.
     * 
     * @param newStatus The new status to be set for the manager.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set before the write so broadcastError reports the new status. commit() is
        // synchronous, so the static getters see the value as soon as this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.Ixsaza.newalbum.Audio604334.PlaylistManager",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (null != prefs && null != (editor = prefs.edit()))
        {
            // Persist the status so other components can read it
            editor.putString("STATUS", newStatus.name());
            editor.commit();
        }
    }

    /**
     * Sends a local broadcast Intent containing the current status and the
     * given parameters to report an error.
     * 
     * @param filePath Name of the file that is the target of the Intent.
     * @param playlistId ID of the playlist being handled by the broadcast.
     */
    private void broadcastError(String filePath, String playlistId)
    {
        // Receivers always get the status name. FILENAME and PLAYLIST_ID are added only when
        // non-null.
        Intent localIntent = new Intent();
        localIntent.setAction(Broadcast.ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(Extras.STATUS, status.name());
        if (null != filePath)
            localIntent.putExtra(Extras.FILENAME, filePath);
        if (null != playlistId)
            localIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Simple static getter to retrieve a reference to the Playlist currently
     * being managed.
     * 
     * @return The current Playlist, or <code>null</code> if there is none.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Getter to check if the PlaylistManager is currently expanding a playlist.
     * Uses {@link #getStatus(ContextWrapper)} to get the current status of the
     * manager.
     * 
     * @return <code>True</code> if a playlist is being expanded,
     *         <code>false</code> otherwise.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status, which stays as it is until the next setStatus, even across
        // service instances.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * A quick check for the class user to see if a playlist is being loaded
     * or expanded.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Getter to check if the manager is either saving or expanding a playlist.
     * 
     * @return <code>True</code> if saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Override of default Service method, called when the service is first
     * instantiated. Calls the superclass onCreate() and gets the
     * LocalBroadcastManager instance.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any broadcast. onHandleIntent only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Override of default {@link IntentService} method, called to destroy the
     * service. Cancels any playlist load and expansion still in progress,
     * unless a save is under way.
     */
    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is not cancelled, so a file write is not abandoned
        // partway.
        if (status != PlaylistStatus.SAVING && null != loader
                && (loader.state == LoaderState.LOADING || loader.state == LoaderState.SAVING))
        {
            loader.state = LoaderState.CANCELLED;
        }
        if (null != expander && (expander.state == ExpanderState.STARTED || expander.state == ExpanderState.EXPANDING))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Override of default {@link IntentService} method. We respond to the
     * actions listed in the {@link Actions} class:
     * <ul>
     * <li><b>LOAD:</b> loads a playlist from a local file. A {@link Broadcast}
     * reports whether the load was successful.</li>
     * <li><b>EXPAND:</b> creates a {@link PlaylistExpander} for the current
     * playlist and fills it from the string array resources given in the
     * Intent, optionally saving the result.</li>
     * <li><b>SAVE:</b> writes the current playlist to a local file.</li>
     * <li><b>CANCEL:</b> handled in {@link #onStartCommand(Intent, int, int)}.</li>
     * </ul>
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (Actions.LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filePath = intent.getStringExtra(Extras.FILENAME);
                // Defaults to 24 h when the extra is absent. createLoadIntent passes 0 instead.
                long maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (null == filePath || "".equals(filePath))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                    return;
                }

                Playlist localPlaylist = loadPlaylist(filePath, maxAgeMillis);
                // Cancellation wins over a loaded result. The expander check also covers an
                // expansion cancelled earlier in this service instance.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filePath, null);
                }
                else if (localPlaylist != null)
                {
                    // Notify receivers that the playlist has loaded
                    if (localPlaylist != null)
                    {
                        Intent localIntent = new Intent();
                        localIntent.setAction(Audio604334_PlaylistManager.Broadcast.PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only by a successful, uncancelled load.
                        currentPlaylist = localPlaylist;
                        localIntent.putExtra(Audio604334_PlaylistManager.Extras.FILENAME, filePath);
                        localIntent.putExtra(Audio604334_PlaylistManager.Extras.PLAYLIST_ID, localPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
                else
                {
                    Intent localIntent = new Intent();
                    localIntent.setAction(Audio604334_PlaylistManager.Broadcast.PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(Audio604334_PlaylistManager.Extras.STATUS, status.name());
                    localIntent.putExtra(Audio604334_PlaylistManager.Extras.FILENAME, filePath);
                    broadcastManager.sendBroadcast(localIntent);
                }
            }
            else if (Actions.EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist
                Playlist newPlaylist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = currentPlaylist.id;
                // All four resource IDs default to 0, and getStringArray(0) throws
                // Resources.NotFoundException, so every one must be supplied.
                int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                final String filePath = intent.getStringExtra(Extras.FILENAME);
                // A null FILENAME still passes the "" test. savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filePath))
                        && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                }
                else if (null != currentPlaylist)
                {
                    Resources res = getResources();
                    if (null != res)
                    {
                        // Stored in the field so CANCEL and onDestroy can stop the expansion.
                        this.expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (null != expander)
                        {
                            // Obtain the data required for the expansion process
                            // from the string array resources given in the Intent
                            String[] srcFiles = res.getStringArray(filesResId);
                            String[] srcTitles = res.getStringArray(titlesResId);
                            String[] srcDescAndSrcStreams = res.getStringArray(descResId);
                            String[] trackTypes = res.getStringArray(typesResId);
                            // Carry the playlist's settings over to the expander
                            expander.currentIndex = currentPlaylist.currentIndex;
                            expander.shuffle = currentPlaylist.shuffle;
                            expander.currentPosition = currentPlaylist.currentPosition;
                            expander.repeat = currentPlaylist.repeat;
                            newPlaylist = expander
                                    .addTracks(srcFiles, srcTitles, srcDescAndSrcStreams, trackTypes).build();
                        }
                    }
                }
                // A cancelled expansion discards any playlist that build() returned.
                if (null != expander && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                else if (null != newPlaylist)
                {
                    // Let AudioService know about the expansion
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null)
                    {
                        // Send a broadcast about this locally
                        Intent localIntent = new Intent();
                        localIntent.setAction(Audio604334_PlaylistManager.Broadcast.PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio604334_PlaylistManager.currentPlaylist = newPlaylist;
                        localIntent.putExtra(Audio604334_PlaylistManager.Extras.PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }

                    if (saveAfterExpanding)
                    {
                        // The save runs after the EXPANDED broadcast. Its outcome is reported
                        // separately, as PLAYLIST_SAVED or ERROR.
                        savePlaylist(newPlaylist, filePath);
                    }

                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
            else if (Actions.SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filePath = intent.getStringExtra(Extras.FILENAME);
                // Saves the static current playlist. If there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filePath);
            }
            else if (Actions.CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Handled here on the main thread because onHandleIntent runs queued intents one at a
            // time, so a CANCEL there would wait behind the work it is meant to stop.
            if (Actions.CANCEL.equals(action))
            {
                // cancelled is a shared flag by which we determine whether load or expansion is really over
                cancelled = true;
                // Cancel the PlaylistLoader and the PlaylistExpander
                if (null != loader)
                {
                    loader.state = LoaderState.CANCELLED;
                }
                if (null != expander)
                {
                    expander.cancel();
                }
                // Stops the service while onHandleIntent may still be running on the worker
                // thread. Intents still queued are not handled.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is queued for onHandleIntent, which ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Prefix shared by the manager's Intent actions and broadcasts.
     */
    static final String PREFIX = "com.Ixsaza.newalbum.Audio604334.PlaylistManager.";

    /**
     * Class containing service PlaylistManager's Intent actions. The Intent
     * actions cover all of the functionality provided by the service.
     */
    final static class Actions
    {
        /**
         * Action strings are built from PREFIX, unlike the Extras keys, which are spelled out in
         * full.
         */
        static final String LOAD = PREFIX + "action.LOAD";
        static final String EXPAND = PREFIX + "action.EXPAND";
        static final String SAVE = PREFIX + "action.SAVE";
        static final String CANCEL = PREFIX + "action.CANCEL";

        private Actions()
        {
        }
    }

    /**
     * Class defining constants for use with Intent extras, to aid service
     * functionality.
     */
    final static class Extras
    {
        // Specify the file name for the intent
        static final String FILENAME = "com.Ixsaza.newalbum.PlaylistManager.extra.FILENAME";
        // Resource ids required when building a playlist from hard-coded
        // resources
        static final String FILES_RES_ID = "com.Ixsaza.newalbum.PlaylistManager.extra.FILES_RES_ID";
        static final String TITLES_RES_ID = "com.Ixsaza.newalbum.PlaylistManager.extra.TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = "com.Ixsaza.newalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID = "com.Ixsaza.newalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        // A flag to indicate whether we should save the playlist after
        // expanding it in PlaylistExpander
        static final String SAVE_AFTER_EXPANDING = "com.Ixsaza.newalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        // Maximum age of a loaded playlist in milliseconds; older saved data
        // is treated as stale
        static final String MAX_AGE_MILLISECS = "com.Ixsaza.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
        // Status of the manager, sent with error and not-loaded broadcasts
        static final String STATUS = "com.Ixsaza.newalbum.PlaylistManager.extra.STATUS";
        // ID of the playlist in error, loaded and expanded broadcasts
        static final String PLAYLIST_ID = "com.Ixsaza.newalbum.PlaylistManager.extra.PLAYLIST_ID";
        private Extras()
        {
        }
    }

    /**
     * Class defining the Broadcast constants used by the PlaylistManager.
     * These are used in the local broadcast manager.
     */
    final static class Broadcast
    {
        /**
         * Sent only through LocalBroadcastManager, so receivers must register with that manager
         * for these actions.
         */
        static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
        static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
        static final String ERROR = PREFIX + "broadcast.ERROR";
        private Broadcast()
        {
        }
    }
}
