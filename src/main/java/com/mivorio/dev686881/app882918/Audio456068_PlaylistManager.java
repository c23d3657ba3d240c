/*
 * Loads, expands and saves playlists on the IntentService worker thread, reports each outcome
 * through local broadcasts, and writes a status name to shared preferences so that other
 * components can poll it through readStatus and the is... helpers. onHandleIntent dispatches on
 * the intent action. LOAD reads a file through a PlaylistStore and checks its age. EXPAND builds a
 * larger playlist from resource string arrays and can chain into a save. SAVE writes the current
 * playlist. The result of a load or expand is kept in a static field that callers reach through
 * getCurrentPlaylist and setCurrentPlaylist. A cancel request arrives through onStartCommand on
 * the main thread, which sets a volatile flag and marks the loader or expander that is running.
 */
package com.mivorio.dev686881.app882918;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio456068_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev686881.app882918.Audio456068.PlaylistManager.";
    /**
     * ACTION_PREFIX is a compile-time constant, so calling getActionPrefix() from these static
     * initializers already sees its value, not null.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev686881.app882918.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev686881.app882918.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev686881.app882918.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev686881.app882918.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev686881.app882918.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev686881.app882918.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev686881.app882918.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev686881.app882918.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev686881.app882918.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Drops the trailing dot, so the preferences file is named like the prefix, ending in
     * "PlaylistManager" rather than "PlaylistManager.".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    public static final String PREFS_KEY_PLAYLIST_STATUS = "STATUS";

    /**
     * It is static, so it outlives each service instance; a successful load or expand replaces it,
     * and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One store is used for both loading and saving; loadPlaylist and savePlaylist each replace it
     * with a new instance.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;

    // Creates an intent that starts the manager loading a playlist
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio456068_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a
        // file of any age; without the extra, onHandleIntent would default to one day.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    // Utility methods
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
 
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; Enum.valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_PLAYLIST_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they can be
     * called without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING;
    }

    public Audio456068_PlaylistManager() {
        super("Audio456068_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast this service sends goes through this manager, so it must be set before
        // onHandleIntent runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone when status is SAVING, so a save in progress is
        // not marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() ||
                loader.isSaving())) {
            loader.state = Playlist.PlaylistStore.StoreMode.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist expandedPlaylist;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist result;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, files older than one day are treated as stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // broadcastError leaves out a null filename but includes an empty one.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                result = loadPlaylist(filename, maxAge);
                // A cancel request wins even when a playlist was loaded. The expander field can
                // still hold a cancelled expander from an earlier EXPAND handled by this same
                // instance.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (result != null) {
                        if (result != null) {
                            Intent i = new Intent();
                            i.setAction(Audio456068_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast is sent, so receivers
                            // that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = result;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // A null result carries the status that loadPlaylist left behind, for
                        // example STALE, NOT_FOUND or ERROR_LOADING, so that receivers can tell
                        // these cases apart.
                        Intent i = new Intent();
                        i.setAction(Audio456068_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources res = null;
                // A snapshot is taken so that the whole expansion works from one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String curPlaylistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int desc_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check, so the save can still be requested;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist result;
                    // The flag is checked before any resources are read, so a cancel that arrived
                    // earlier skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        result = null;
                        return;
                    } else if (sourcePlaylist != null &&
                            (res = getResources()) != null &&
                            (expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title)) != null) {
                        String[] files = res.getStringArray(files_res_id);
                        String[] titles = res.getStringArray(titles_res_id);
                        String[] descriptions = res.getStringArray(desc_res_id);
                        String[] types = res.getStringArray(types_res_id);
                        // The playlist's own metadata is copied over so the expanded playlist keeps
                        // its description, author, image, options and folder.
                        expander.description = sourcePlaylist.description;
                        expander.author = sourcePlaylist.author;
                        expander.imageUrl = sourcePlaylist.imageUrl;
                        expander.options = sourcePlaylist.options;
                        expander.folder = sourcePlaylist.folder;
                        // The four arrays are passed together to addTracks, and build() produces
                        // the expanded playlist.
                        result = expander.addTracks(files, titles, descriptions, types).build();
                    } else {
                        result = null;
                    }

                    // A cancel that lands during the build is checked only after it finishes, and
                    // the built result is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlaylistId);
                        return;
                    }


                    expandedPlaylist = result;
                    if (expandedPlaylist != null) {
                        // AudioService is notified before the broadcast. When a save follows,
                        // savePlaylist moves the persisted status on to SAVING and then to SAVED
                        // or ERROR_SAVING, so EXPANDED does not remain.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(Audio456068_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // The error broadcast carries the id of the source playlist, captured
                        // before the expander was created.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, curPlaylistId);
                    }
                } else {
                    // There was no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String save_filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and reports ERROR_SAVING if currentPlaylist or
                // the filename is null or empty.
                savePlaylist(currentPlaylist, save_filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect immediately instead of waiting behind queued work. The CANCEL intent is still
        // passed to super and is later ignored by onHandleIntent. cancelled is never reset, so any
        // LOAD or EXPAND this instance still handles afterwards ends as cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.StoreMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time the load takes does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
                    // before now, the age exceeds maxAge and the file is STALE; a timestamp in the
                    // future gives a negative age, which is also STALE.
                    long ageInMillisecs = now - loader.timestamp;
                    if (maxAge > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    result = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlistToBeSaved, String filename) {
        if (playlistToBeSaved != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The store wraps the playlist to be written; replacing the field also lets
            // onStartCommand and onDestroy reach the save.
            loader = new Playlist.PlaylistStore(playlistToBeSaved);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction(Audio456068_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
            return;
        }
        // This path is reached when the playlist is null or the filename is null or empty; nothing
        // is written in that case.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first so that a broadcastError call that follows reports this
        // status. commit() writes synchronously, so readStatus sees the new value as soon as this
        // method returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_KEY_PLAYLIST_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(Audio456068_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included, while the filename and playlist id are added only
        // when they are non-null.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }


}
