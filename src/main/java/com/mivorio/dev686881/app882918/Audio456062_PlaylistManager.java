/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Loading reads a file through a PlaylistStore.
 * Expanding rebuilds the static current playlist from four string-array resources through a
 * PlaylistExpander. Saving writes a playlist back through a new store. The static current playlist
 * links the steps: a successful load or expand sets it, and expand and save read it. Each status
 * change is kept in a field and also written to private preferences, so the static helpers can
 * report progress to other components. Cancel requests are acted on in onStartCommand by flags and
 * store or expander state, which the worker checks after loading and before and after expanding.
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

/**
 * Asynchronous helper class for loading/saving playlists using an IntentService.
 */
public class Audio456062_PlaylistManager extends IntentService {

    public static final String EXTRA_PREFIX = "com.mivorio.dev686881.app882918.PlaylistManager.extra.";
    public static final String ACTION_PREFIX = "com.mivorio.dev686881.app882918.Audio456062.PlaylistManager.action.";
    public static final String BROADCAST_PREFIX = "com.mivorio.dev686881.app882918.Audio456062.PlaylistManager.broadcast.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String NOTIFY_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Preferences file where setStatus stores the current status under the key "STATUS" and
     * readStatus reads it back.
     */
    private static final String PREFS_NAME = "com.mivorio.dev686881.app882918.Audio456062.PlaylistManager";

    /**
     * Written on the worker thread and read by onDestroy and broadcastError, hence volatile; it
     * always matches the last value persisted by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread when a cancel arrives; nothing in this class resets
     * it, so it lasts for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The most recent store created by loadPlaylist or savePlaylist, kept in a field so a cancel
     * or onDestroy on the main thread can mark it CANCELLED while the worker uses it.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; it is assigned on a successful load or
     * expand and read by expand and save.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
     * maxAgeMillis > 0; without this extra the default would be one day.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio456062_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFilename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns UNKNOWN when setStatus has never stored a value; otherwise parses the enum name that
     * setStatus wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * These checks read the persisted status, not the instance field, so callers outside the
     * running service see the last state written.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return "com.mivorio.dev686881.app882918.Audio456062.PlaylistManager.";
    }

    /**
     * commit() writes synchronously, so a readStatus issued after this returns already sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    public Audio456062_PlaylistManager() {
        super("Audio456062_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService calls this on the main thread before queuing the intent, so a cancel takes
     * effect while the worker is still busy with an earlier request instead of waiting behind it
     * in the queue. The super call still queues the cancel intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.StoreMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A store does not have its mode switched to CANCELLED while the status is SAVING, so a
        // save under way is not cut short; in-progress store work in any other status, and a
        // running or pending expander, are cancelled.
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.isLoading() || store.isSaving()) {
                store.state = Playlist.PlaylistStore.StoreMode.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra means a one-day limit; createLoadIntent always passes 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    // Load playlist from file
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns, so a cancel during
                    // loading yields CANCELLED_LOADING and an error broadcast even if a playlist
                    // was read.
                    if (cancelled ||
                            (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Notify that playlist was successfully loaded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending so that receivers calling
                                // getCurrentPlaylist see the playlist named in the broadcast.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Notify that playlist failed to load
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Works on the static current playlist, so a prior load or setCurrentPlaylist is
                // required; with none the result is ERROR_EXPANDING and an error broadcast with no
                // extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist finalPlaylist = null;
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Absent ids default to 0, so callers are expected to supply all four array
                    // resources.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename forces this off; a null filename still reads the
                    // flag, and savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(playlistFilename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts returns here without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        finalPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descResId, trackTypesResId);
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (finalPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Hand the expanded playlist to AudioService
                        AudioService.onPlaylistExpanded(finalPlaylist);
                        if (finalPlaylist != null) {
                            // Notify that playlist was successfully expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = finalPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, finalPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // When saving follows, the status goes EXPANDED, then SAVING, then SAVED
                        // or ERROR_SAVING, and PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(finalPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(currentPlaylist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it loaded, was not cancelled and is fresh enough; otherwise
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves the status at LOADING
     * when the store was cancelled so the caller can report that.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;

        store = new Playlist.PlaylistStore();
        if (store != null) {
            PlaylistStatus errorStatus = null;
            try {
                // Get system time in milliseconds
                long now = System.currentTimeMillis();

                // The store is created and kept in the field before this potentially long call, so
                // a cancel can mark it while loading.
                store.load(this, playlistFilename);

                if (!store.isCancelled() && !store.isFailed()) {
                    // Check age of playlist
                    long playlistDate = store.timestamp;

                    // Example: maxAgeMillis 86,400,000 (one day) and a timestamp 172,800,000 ms
                    // before now gives an age above the limit, so the result is STALE; a timestamp
                    // later than now gives a negative age and is also treated as stale.
                    long ageOfPlaylist = now - playlistDate;
                    if (maxAgeMillis > 0 &&
                        (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMillis)) {
                        // Playlist is too old. Should be refreshed
                        setStatus(PlaylistStatus.STALE);
                        // Returns before store.toPlaylist, so nothing is handed to AudioService.
                        return null;
                    }

                    // Read playlist

                    playlist = store.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // Set as current playlist
                    AudioService.onPlaylistLoaded(playlist);
                } else if (store.isFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException ex) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // The failed-store and exception paths share this single status update.
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Builds a new playlist whose id, title, author, image URL, description, options and folder
     * come from origin and whose tracks come from four resource arrays passed to addTracks. The
     * expander is kept in the field so onStartCommand and onDestroy can cancel it.
     */
    private Playlist expandPlaylist(Playlist origin, int filesResId, int titlesResId, int descResId,
            int trackTypesResId) {
        Playlist finalPlaylist = null;
        Resources resources = getResources();
        if (resources != null) {
            expander = new Playlist.PlaylistExpander(origin.id, origin.title);
            if (expander != null) {
                // Build the expanded playlist from the resource arrays
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.author = origin.author;
                expander.imageUrl = origin.imageUrl;
                expander.description = origin.description;
                expander.options = origin.options;
                expander.folder = origin.folder;
                finalPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return finalPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        try {
            // A null playlist or a null or empty filename is rejected with ERROR_SAVING and an
            // error broadcast carrying the filename, if any.
            if (playlist != null &&
                    filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                store = new Playlist.PlaylistStore(playlist);
                if (store != null) {
                    // Save playlist to file

                    store.save(this, filename);

                    // Reached only if store.save returned without throwing IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Copies the current status field into the broadcast, so each caller sets the error status
     * first, as every call site here does; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(NOTIFY_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
