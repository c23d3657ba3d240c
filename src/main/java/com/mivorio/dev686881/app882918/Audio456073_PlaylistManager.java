/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and announces
 * each outcome with a local broadcast. Every step writes its status to SharedPreferences, which
 * the static readStatus helpers read back. A load reads a stored playlist through a PlaylistStore,
 * can reject it as too old, and makes it the static current playlist. An expand builds a larger
 * copy of that playlist from four string-array resources and can save it afterwards. A save writes
 * whatever the current playlist holds, so expand and save need an earlier load or
 * setCurrentPlaylist. Cancel intents are acted on in onStartCommand on the calling thread, through
 * the loader, expander and cancelled fields.
 */
package com.mivorio.dev686881.app882918;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio456073_PlaylistManager extends IntentService {

    static final String ACTION_PREFIX = "com.mivorio.dev686881.app882918.Audio456073.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PREFIX = Audio456073_PlaylistManager.ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED      = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Extra keys use their own prefix and are not built from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev686881.app882918.PlaylistManager.extra.";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PREFERENCES_NAME = "com.mivorio.dev686881.app882918.Audio456073.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Only used as a fallback, because readStatus checks that the key exists before reading it.
     */
    private static final String DEFAULT_STATUS = PlaylistStatus.UNKNOWN.name();
    /**
     * 24 × 60 × 60 × 1000; the maximum age a load uses when its intent has no max-age extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000;

    static Intent createLoadIntent(final Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio456073_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which tests only positive
        // values, so loads built here accept a stored playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The stored name is always written by setStatus from an enum constant, so valueOf can parse
     * it. It persists in preferences, so it reflects the last setStatus call even from an earlier
     * run of the service. If there is no preferences object or no key, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS)) {
            String statusName = sharedPreferences.getString(PREFS_STATUS, DEFAULT_STATUS);
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding, since an expand may be
     * followed by a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // The static field is shared by every instance and outlives each one, and it is what
        // expand and save work on.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio456073_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super("Audio456073_PlaylistManager");
        }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while status is SAVING, so a save under way is left to
        // finish; a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistStore.StoreMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent){
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
            // A null or empty filename ends the load with ERROR_LOADING; the error broadcast then
            // carries a filename extra only if the name was empty rather than null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING, or it
            // leaves LOADING if the store was cancelled.
            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            // cancelled is never reset, and an expander cancelled during an earlier expand stays
            // in its field. Either one makes every later load on this instance report
            // CANCELLED_LOADING.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so receivers can
                    // fetch it with getCurrentPlaylist; the status stays FRESH.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // An expand works on the current playlist, so it needs a load or setCurrentPlaylist to
            // have run first.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;
            // All four resource IDs must be supplied; with the default 0, getStringArray throws
            // Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns the save off. A null filename passes this test, so
            // savePlaylist then reports ERROR_SAVING after a successful expand.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Resources resources;
            Playlist expanded = null;
            // A cancel that arrived before building started stops the expand here without creating
            // an expander.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if ((playlist != null) && ((resources = getResources()) != null)) {
                // Kept in a field so that onStartCommand and onDestroy can cancel it from the main
                // thread while the tracks are built.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                    String[] filenames = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    Playlist.PlaylistExpander currentExpander = expander;
                    // carry the playlist's own settings over to the expanded copy
                    currentExpander.description = playlist.description;
                    currentExpander.options = playlist.options;
                    currentExpander.author = playlist.author;
                    currentExpander.imageUrl = playlist.imageUrl;
                    currentExpander.folder = playlist.folder;
                    expanded = currentExpander
                            .addTracks(filenames, titles, descriptions, trackTypes)
                            .build();
                }
            }
            // Checked again after building, because a cancel can arrive on the main thread while
            // addTracks or build is running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                // EXPANDED is recorded before AudioService is told and before the broadcast. The
                // expanded copy then replaces the current playlist, so a later save writes it.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    playlist = expanded;
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // The save runs right away on the same thread, and its SAVING then SAVED or
            // ERROR_SAVING status overwrites EXPANDED.
            if (saveAfterExpanding) {
                savePlaylist(expanded, filename);
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If there is no current playlist, this ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
            return;
        }
        if (ACTION_CANCEL.equals(action)) {
            // The cancel was already carried out in onStartCommand, so a cancel intent that
            // reaches the queue needs no more work.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // long load or expand is still running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.StoreMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service even if other intents are still
                // queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // touching storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Stored in the loader field so that a cancel or onDestroy can reach it.
        loader = new Playlist.PlaylistStore(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null for a cancelled, failed, stale, missing or unreadable playlist; the status set
     * here tells which case occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent loading does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // a positive max age rejects stored playlists that are older or dated in the future
                    if (maxAgeMilliseconds > 0){
                        // For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms
                        // old, the delta is 90,000,000 and the playlist is STALE. A timestamp in
                        // the future gives a negative delta and is STALE too.
                        long timeDelta = now - loader.timestamp;
                        if (timeDelta < 0 || timeDelta > maxAgeMilliseconds) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                String statusName = status.name();
                editor.putString(PREFS_STATUS, statusName);
                // commit writes synchronously, so the new status is in preferences before the
                // broadcast that follows, and a receiver that calls readStatus sees it.
                editor.commit();
            }
        }

    }

    /**
     * Puts the status field into the broadcast, so callers set the status first; the filename and
     * id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String id){
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null){
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
