/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is kept in a volatile status field,
 * and setStatus copies it into private SharedPreferences so the static getStatus helpers can read
 * it from any Context without a running service. The loaded or expanded playlist sits in a static
 * field: EXPAND and SAVE act on whatever it holds, and they fail with an error status until a LOAD
 * succeeds or setCurrentPlaylist supplies one. Cancellation arrives through onStartCommand on the
 * main thread, which flags the loader and expander in use.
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

public class Audio456030_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev686881.app882918.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev686881.app882918.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 86,400,000 ms. Used as the max age only when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS
	 * extra.
	 */
	public static final long ONE_DAY_MILLISECS = 1000L * 60L * 60L * 24L;
	public static final String EXTRA_STATUS = "com.mivorio.dev686881.app882918.PlaylistManager.extra.STATUS";
	// Fields for use when requesting expansion
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev686881.app882918.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev686881.app882918.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev686881.app882918.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev686881.app882918.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev686881.app882918.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Ignored when EXTRA_FILENAME is the empty string. When the file name extra is absent (null),
	 * the flag is still honoured, and savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev686881.app882918.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Prefix shared by every broadcast action below. The actions go through LocalBroadcastManager,
	 * so they reach receivers in this app process only.
	 */
	public static final String PLAYLIST_BROADCAST_PREFIX = "com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_ERROR = PLAYLIST_BROADCAST_PREFIX + "ERROR";

	public static final String PLAYLIST_SHARED_PREFS = "com.mivorio.dev686881.app882918.Audio456030.PlaylistManager";
	/**
	 * Key inside PLAYLIST_SHARED_PREFS whose value is a PlaylistStatus name().
	 */
	public static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Returns the same text as PLAYLIST_SHARED_PREFS followed by a dot.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.";
	}

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save, and kept in a field so onStartCommand and onDestroy can mark
	 * it CANCELLED while it runs.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and cleared nowhere in this class. Once it is set, every later
	 * LOAD and EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Prepares Intent to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio456030_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
		// stored playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Gets status of playlist load or save.
	 *
	 * @param context is needed to retrieve status saved in SharedPreferences.
	 * @return saved status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_SHARED_PREFS, Context.MODE_PRIVATE);

		if (null != prefs) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				// valueOf needs an exact constant name, and setStatus always writes name(), so
				// values stored by this class parse back.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

    /**
     * These checks read the stored status, so they reflect the last setStatus even after the
     * service has stopped. A request that stops before its final setStatus leaves the intermediate
     * status in place.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Process-wide playlist. LOAD and a successful EXPAND replace it, EXPAND and SAVE read it, and
	 * callers can set it through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio456030_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audio456030_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast below goes through this manager, so it must exist before onHandleIntent
		// runs; the framework calls onCreate first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while the status is SAVING, so a save in progress is not interrupted. Otherwise
		// an unfinished loader is cancelled by writing its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (null != playlistLoader) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.state = Playlist.PlaylistStore.StoreMode.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status is, as long as it is running or pending.
		if (null != playlistExpander) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles LOAD, EXPAND and SAVE requests on the worker thread, one Intent
	 * at a time.
	 *
	 * @param intent
	 *            the request; may be null if the service is being restarted
	 *            after its process has gone away.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			// LOAD sets LOADING, then loadPlaylist moves it to FRESH, STALE, NOT_FOUND or
			// ERROR_LOADING, and exactly one broadcast is sent afterwards.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always puts 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						ONE_DAY_MILLISECS);
				Playlist playlist = null;
				// A null or empty file name fails at once with ERROR_LOADING and an error
				// broadcast.
				if (null != fileName && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Cancellation takes priority over a result, so even a playlist that loaded is
				// dropped and reported as CANCELLED_LOADING. A cancelled expander left from an
				// earlier EXPAND also counts, because playlistExpander is kept between requests.
				if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
				} else if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so a receiver calling
					// getCurrentPlaylist gets the new playlist.
					Audio456030_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND rebuilds the current playlist with tracks read from four string-array
				// resources whose IDs come in the extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = Audio456030_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = currentPlaylist.id;
				// A missing ID extra reads as 0, and getStringArray(0) throws
				// Resources.NotFoundException, so all four IDs must be supplied.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				Playlist expandedPlaylist = null;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns off the save that would follow the expansion.
				boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Only a cancel that arrived before this point is seen here. A cancel during
				// addTracks is picked up through playlistExpander.isCancelled below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
                    Resources res = null;
					res = getResources();

					if (res != null) {
						// Stored in the field so onStartCommand or onDestroy can cancel it during
						// addTracks. Metadata is copied so the rebuilt playlist keeps the current
						// playlist's description, author, image, options and folder.
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.imageUrl = currentPlaylist.imageUrl;
							playlistExpander.options = currentPlaylist.options;
							playlistExpander.folder = currentPlaylist.folder;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked before the result, so a cancelled expansion is never published even if
				// build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// The status becomes EXPANDED before AudioService is told and before the
					// broadcast. A requested save then moves it on to SAVING and then SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio456030_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when this intent is handled, not what it
				// held when the intent was sent.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Audio456030_PlaylistManager.currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			// Runs on the main thread when the intent arrives, ahead of work already queued, so it
			// can interrupt the request in progress. The CANCEL intent is still passed to super
			// and does nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistStore.StoreMode.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the stored copy loads and is fresh enough. Otherwise it
	 * returns null and records the reason in status, except after a cancel, which leaves LOADING
	 * for onHandleIntent to handle.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistStore();

		if (null != playlistLoader) {
			try {
				// Taken before load, so the time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, fileName);
				// If the loader is cancelled, null is returned and status is not changed here.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long ageMillis = now - playlistLoader.timestamp;

					// Example: with a max age of one day and a timestamp 30 hours old, ageMillis
					// is 108,000,000, which exceeds 86,400,000, so the result is STALE. A negative
					// age (timestamp in the future) is also STALE, and a max age of 0 or less
					// skips the check.
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				playlist = null;
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise it writes
	 * through a new store kept in playlistLoader and sends either a SAVED or an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (null == playlist || null == fileName || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistStore(playlist);
			if (null == playlistLoader) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so getStatus elsewhere sees the new value once this method
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_SHARED_PREFS, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (null != prefsEd) {
				prefsEd.putString(PREF_KEY_STATUS, newStatus.name());
				prefsEd.commit();
			}
		}
	}

	/**
	 * The broadcast carries the status at the time it is sent, so callers call setStatus first, as
	 * every caller here does.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
