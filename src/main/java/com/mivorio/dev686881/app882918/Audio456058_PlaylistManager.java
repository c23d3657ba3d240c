/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a local broadcast carrying the filename,
 * playlist id or status name. A load reads a stored playlist through a PlaylistStore and rejects
 * it as stale when it is older than the allowed age. An expand rebuilds the last loaded playlist
 * from four string-array resources. A save writes the current playlist back. The static
 * currentPlaylist links these steps, and each status change is mirrored into private
 * SharedPreferences so other components can query progress through the static helpers.
 */
package com.mivorio.dev686881.app882918;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio456058_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; expand and save read it, while a successful
	 * load or expand replaces it.
	 */
	private static Playlist currentPlaylist;	// last loaded or expanded playlist
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never cleared within an instance, so any load or expand this instance still handles after a
	 * cancel ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the latest store created by a load or save, so cancel and onDestroy can mark it
	 * CANCELLED.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Also names the SharedPreferences file that holds the persisted status.
	 */
	private static final String PREFIX = "com.mivorio.dev686881.app882918.Audio456058.PlaylistManager.";
	
	private static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev686881.app882918.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev686881.app882918.PlaylistManager.extra.PLAYLIST_ID";	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev686881.app882918.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev686881.app882918.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev686881.app882918.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev686881.app882918.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev686881.app882918.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev686881.app882918.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev686881.app882918.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio456058_PlaylistManager() {
		super("Audio456058_PlaylistManager");
	}

	public static String getPrefix() { return PREFIX; }
	
	@Override
	public void onCreate() {
		super.onCreate();
	    // Created here so it exists before any queued intent reaches onHandleIntent.
	    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onHandleIntent runs requests serially, so a cancel queued there
		// would only arrive after the running request finished.
		if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistStore.StoreMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent matches none of its actions for it and
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a stored playlist may be up to one day old.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				// Checked after the load returns because a cancel can arrive on the main thread
				// while it runs; an expander left from an earlier expand in this instance is
				// checked too.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				} else {
					if (playlist == null) {
						final Intent loadErrorNotification = new Intent();
						loadErrorNotification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadErrorNotification.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist left in status, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						loadErrorNotification.putExtra(EXTRA_STATUS, status.name());
						loadErrorNotification.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadErrorNotification);
						return;
					} else {
						if (playlist != null) {
							final Intent loadNotification = new Intent();
							loadNotification.setAction(BROADCAST_PLAYLIST_LOADED);
							loadNotification.addCategory(Intent.CATEGORY_DEFAULT);
							// keep the loaded playlist
							currentPlaylist = playlist;
							loadNotification.putExtra(EXTRA_FILENAME, filename);
							loadNotification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadNotification);
						}
						return;
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once into a local, so the whole expand works on one playlist even if
				// currentPlaylist is replaced meanwhile.
				final Playlist list = currentPlaylist;
				if (list != null) {
					final String playlistId = list.id;
					// A missing extra yields 0, which is not a valid resource id, so callers must
					// supply all four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this empty-string test; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, list.id);
						return;
					} else if (list != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field so a cancel or onDestroy can reach the running
							// expander.
							expander = new Playlist.PlaylistExpander(list.id, list.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Copies the source playlist's metadata so the expanded playlist
								// keeps it.
								expander.description = list.description;
								expander.author = list.author;
								expander.imageUrl = list.imageUrl;
								expander.options = list.options;
								expander.folder = list.folder;
								
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after build because a cancel from the main thread may have stopped
					// the expander part way through.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent expandNotification = new Intent();
							expandNotification.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandNotification.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist means a later save writes the
							// expanded version.
							currentPlaylist = playlist;
							expandNotification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandNotification);
						}
						// Runs after the EXPANDED broadcast, so receivers see that first and then
						// SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
					return;
				} else {
					// No playlist has been loaded or expanded yet, so the error carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME); 
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				final Playlist list = currentPlaylist;
				savePlaylist(list, filename);
			}
		}
	}
	
	/**
	 * Returns a playlist only when the store finishes neither cancelled nor failed and is fresh
	 * enough. Otherwise it returns null, leaving status as STALE, ERROR_LOADING or NOT_FOUND, or
	 * still LOADING when the store was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long diff = now - loader.timestamp;
					// With the default one-day maxAge of 86,400,000 ms, a copy saved 30 hours
					// earlier gives diff 108,000,000 and is STALE. A timestamp in the future gives
					// a negative diff and is also STALE. A maxAge of 0 turns this check off.
					if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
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
		return playlist;
	}

	/**
	 * Wraps the playlist in a new store that replaces loader, then writes it. A null playlist,
	 * null or empty filename, or IOException falls through to ERROR_SAVING and an error broadcast
	 * that carries the filename.
	 */
	private void savePlaylist(Playlist list, String filename) {
		if (list != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(list);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent saveNotification = new Intent();
					saveNotification.setAction(BROADCAST_PLAYLIST_SAVED);
					saveNotification.addCategory(Intent.CATEGORY_DEFAULT);
					saveNotification.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(saveNotification);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right afterwards by another
	 * component sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted value rather than the field, so it works without a service instance; it
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onDestroy() {
		// Skipped while status is SAVING, so a save that is under way is not marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&  (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistStore.StoreMode.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private void sendError(String filename, String playlistId) {
		final Intent errorNotification = new Intent();
		errorNotification.setAction(BROADCAST_ERROR);
		errorNotification.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status the most recent setStatus stored, which callers set just before
		// calling this.
		errorNotification.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorNotification.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorNotification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorNotification);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any stored copy is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent;
		intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio456058_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

}
