/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static status helpers can read progress from any
 * context. A loaded or expanded playlist is kept in a static slot that EXPAND and SAVE read, so a
 * LOAD or setCurrentPlaylist call must come before them. A CANCEL intent is handled at once on the
 * main thread in onStartCommand by setting the volatile fields the worker checks, and onDestroy
 * cancels any store or expander still active.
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

public class Audio456066_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev686881.app882918.Audio456066.PlaylistManager.";

	/**
	 * Preference file holding only the PREF_STATUS key, written by setStatus and read by
	 * readStatus.
	 */
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev686881.app882918.Audio456066.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";

	// Intent Actions - incoming requests
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Intent Extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev686881.app882918.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX	+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX	+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Broadcasts we send
	private static final String BCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";
	
	/**
	 * Set on the main thread by CANCEL and read on the worker thread, hence volatile; it is never
	 * reset, so once set every later LOAD or EXPAND in this service instance is reported as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each loadPlaylist and savePlaylist call and kept afterward, so CANCEL and
	 * onDestroy act on the latest store.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	/**
	 * Never cleared, so an expander from an earlier EXPAND still counts in the LOAD handler's
	 * cancel check.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND write it, EXPAND and SAVE read
	 * it.
	 */
	private static Playlist lastPlaylist;

	public Audio456066_PlaylistManager() {
		super("Audio456066_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A maximum age of 0 is treated by loadPlaylist as no limit, so the stored playlist is
	 * accepted however old it is; without this extra the LOAD handler uses one day.
	 */
	static Intent createLoadIntent(Context applicationContext, String filename) {
		 Intent loadIntent = new Intent(ACTION_LOAD, null, applicationContext, Audio456066_PlaylistManager.class);
		 loadIntent.putExtra(EXTRA_FILENAME, filename);
		 loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		 return loadIntent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * @return Returns the last {@link Playlist} loaded or expanded by {@link Audio456066_PlaylistManager}.  May return
	 * null if nothing has been loaded yet.
	 */
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	/**
	 * @return True if the {@link Audio456066_PlaylistManager} is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return True if the {@link Audio456066_PlaylistManager} is currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * @return True if the {@link Audio456066_PlaylistManager} is currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Reads the last stored status from the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing is stored yet; a stored value must be a
		// PlaylistStatus constant name, which is what setStatus writes.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread while onHandleIntent may be busy on the worker, so these
			// flags are what stop the current job; super still queues the intent, but no handler
			// branch matches it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;  
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.StoreMode.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels a pending or running
				// expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running rather than marked cancelled; an active load is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isLoading() || playlistStore.isSaving()) {
					playlistStore.state = Playlist.PlaylistStore.StoreMode.CANCELLED;
				}
			}			
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}			
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit of 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// An empty or missing filename fails with ERROR_LOADING before any storage is
				// read.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				} else {				
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checks all three cancel sources: the service flag, the store, and the
					// expander field.
					if (!cancelled && ((playlistStore == null) || !playlistStore.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (null != playlist) {
							Intent completeMsg = new Intent();
							completeMsg.setAction(BCAST_PLAYLIST_LOADED);
							completeMsg.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver calling
							// getCurrentPlaylist gets the new playlist.
							setCurrentPlaylist(playlist);
							completeMsg.putExtra(EXTRA_FILENAME, filename);
							completeMsg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(completeMsg);				
						} else {
							// The playlist wasn't loaded but wasn't cancelled. 
							Intent completeMsg = new Intent();
							completeMsg.setAction(BCAST_PLAYLIST_NOT_LOADED);
							completeMsg.addCategory(Intent.CATEGORY_DEFAULT);
							// The status carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
							completeMsg.putExtra(EXTRA_STATUS, status.name());
							completeMsg.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(completeMsg);
						}
					} else {
						// A cancel overrides whatever status loadPlaylist set, even FRESH when the
						// playlist did load.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no playlist in the static slot this ends in ERROR_EXPANDING with neither
				// filename nor id.
				final Playlist unexpandedPlaylist = getCurrentPlaylist();
				if (null != unexpandedPlaylist) {
					final String playlistId = unexpandedPlaylist.id;
					Playlist expandedPlaylist = null;
					// All four array resource ids must be supplied; 0 is the fallback for a
					// missing one and is not a valid resource id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag and a non-empty name; a missing name passes this test and is
					// then rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);						
						return;
					} else if (null != unexpandedPlaylist) {
						Resources res = getResources();
						if (null != res) {
							// Kept in a field so a CANCEL or onDestroy on the main thread can
							// cancel it.
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Carries the unexpanded playlist's metadata over to the expander
								// before the tracks are added and build is called.
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.author = unexpandedPlaylist.author;
								playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
								playlistExpander.options = unexpandedPlaylist.options;
								playlistExpander.folder = unexpandedPlaylist.folder;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						} else {
							expandedPlaylist = null;
						}
					}
					// Cancellation is checked first, so a cancelled expander is reported as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the slot is replaced and the broadcast is
						// sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (null != expandedPlaylist) {
							Intent completeMsg = new Intent();
							completeMsg.setAction(BCAST_PLAYLIST_EXPANDED);
							completeMsg.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							completeMsg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(completeMsg);
						} 
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast and moves the status on to SAVING,
							// then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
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
				// Saves whatever the static slot holds; a null playlist or an empty or missing
				// filename ends in ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Returns the playlist only when it loads and is fresh enough; every other outcome returns
	 * null, leaving the reason in status for the LOAD handler to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// The clock is read before loading, so age is measured from the start of the
				// request, not after a slow read.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);				
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long age = now - playlistStore.timestamp;
					// A maxAge of 0 or less accepts any age; otherwise age must lie between 0 and
					// maxAge. With maxAge 86,400,000, a playlist stored 7,200,000 ms earlier is
					// FRESH, one stored 90,000,000 ms earlier is STALE, and a timestamp later than
					// now gives a negative age and is also STALE.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {						
						Playlist playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;						
					} else {
						setStatus(PlaylistStatus.STALE);						
					}
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		return null;
	}	

	/**
	 * Saves the playlist and sends a Broadcast on success or failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {		
		// Any failure here, including an IOException from save, falls through to the single
		// ERROR_SAVING report at the end.
		if ((playlist != null) && !"".equals(filename) && (filename != null)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onStartCommand can mark it CANCELLED; onDestroy leaves it alone
			// while status is SAVING.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent completeMsg = new Intent();
				completeMsg.setAction(BCAST_PLAYLIST_SAVED);
				completeMsg.addCategory(Intent.CATEGORY_DEFAULT);
				completeMsg.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(completeMsg);
				return;					
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}	

	/**
	 * Sets the status and stores it in SharedPreferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new status once
				// this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status as the reason, so setStatus must run before each call; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent completeMsg = new Intent();
		completeMsg.setAction(BCAST_ERROR);
		completeMsg.addCategory(Intent.CATEGORY_DEFAULT);
		completeMsg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			completeMsg.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			completeMsg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(completeMsg);
    }
}
