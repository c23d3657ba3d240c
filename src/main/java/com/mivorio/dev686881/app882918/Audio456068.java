/*
 * Drives an audio playlist screen: it builds or requests a track list, shows it in a RecyclerView,
 * and hands playback to a bound AudioService, whose local broadcasts update the seek bar, time
 * labels, title and play/pause buttons. An expandable list is loaded or expanded by
 * Audio456068_PlaylistManager, which answers with broadcasts that swap in a new Playlist and pass
 * it to the service while keeping the playing track. onStart binds the service and registers the
 * receivers; onStop saves, unbinds and unregisters. Shuffle and repeat modes persist in shared
 * preferences. Context-menu actions set sounds through a chain of permission checks, share tracks,
 * manage cached files or open a track-info dialog.
 */
package com.mivorio.dev686881.app882918;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own track click and
 * track menu listener for AudioListAdapter. In refreshPlaylistView it passes itself three times to
 * the adapter for those roles.
 */
public class Audio456068 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {

    // Permission request codes
    private final static int REQUEST_ID_RINGTONE = 1;
    /**
     * The codes 1 to 3 double as the sound kind. setRingtoneWithPermission uses the same number as
     * the runtime permission request code, and onRequestPermissionsResult maps it back to the
     * matching RingtoneManager type.
     */
    private final static int REQUEST_ID_NOTIFICATION = 2;
    private final static int REQUEST_ID_ALARM = 3;

    /**
     * Keys in the activity's own getPreferences file. savePlaybackState writes all three, while
     * refreshPlaylistView reads back only LIST_INDEX to restore the scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * "material" theme applies.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not resolved yet. onCreate fills it once through IconResolver, and the share
     * actions use its label when they have no track text.
     */
    int defaultIconId = -1;

    /**
     * A pending ringtone request: pendingRequestCode holds the request id (1 to 3) and
     * pendingTrackIndex holds the track index. -1 means none.
     */
    private int pendingRequestCode = -1;
    /**
     * Written by setRingtoneWithPermission and requestWriteSettingsPermission. They are read back
     * in onActivityResult after the system settings screen returns, and in
     * onRequestPermissionsResult after the storage permission dialog.
     */
    private int pendingTrackIndex = -1;
    /**
     * STREAM is only the value before the first onStart, which reads the player type from
     * PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Create a Toast that we keep and reuse, so we don't have to keep creating new ones.
    private Toast toast = null;

    // Color for active controls and text
    private int activeColor = 0xDFFFFFFF;

    // Color for inactive indicators, worked out from the active color if possible
    private int inactiveColor = 0xDFFFFFFF;

    // Background color of the playback controls
    private int toolbarColor;

    // Text shown in the track title view
    private String statusText;

    // Main playlist
    private Playlist playlist;

    /**
     * Dropped in cacheConnection.onServiceDisconnected, because it belongs to the binding that has
     * just been lost.
     */
    private CacheListener pendingCacheRequest;

    // If true, we need to refresh the playlist when restarting
    private boolean playlistExpandable;

    /**
     * Set in onCreate. Several receivers and playTrack call getAdapter on it directly, so they
     * rely on onCreate having run first.
     */
    protected RecyclerView playlistView;
    /**
     * Also read by savePlaybackState to find the first fully visible row, which is stored as
     * LIST_INDEX.
     */
    protected LinearLayoutManager layoutManager;

    // Service binding
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding marks a bindService call
     * still waiting for its connection. onStart binds only when both are false, and onStop unbinds
     * when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Cache service
    private AudioCacheService audioCacheService;
    /**
     * Set and cleared only by cacheConnection.
     */
    private boolean cacheBound;

    // Audio service broadcast manager and receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop. A null field therefore means that receiver is not
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Options menu items that may need updating at runtime
    private MenuItem refreshItem;

    // Should we start the progress wheel when the action item becomes ready?
    private boolean startProgressPending;

    /**
     * True when the options menu should keep the refresh item. It is set for expandable lists and
     * saved in the instance state, so the menu survives recreation.
     */
    private boolean needRefreshAction;

    // Should we auto-select a track when the service has connected?
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean configRetained;

    /**
     * Feature switches. onCreateTrackMenu adds the ringtone, notification, alarm and share entries
     * only while the matching flag is true, and onContextItemSelected checks the same flags again
     * before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the share item in the options menu, separately from shareEnabled, which covers the
     * per-track context menu.
     */
    private boolean shareMenuEnabled = true;

    // Buttons and progress bar
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    // Field to facilitate blinking when paused
    private boolean blinkState = false;
    /**
     * A Handler created with no arguments binds to the looper of the thread that builds the
     * activity. Loader callbacks use it to move dialog and view work back onto that thread.
     */
    private final Handler handler = new Handler();

    // Updates the cache status of the playlist items
    private CacheUpdateTask cacheTask;

    // Metadata viewer elements
    private View trackInfoView;
    /**
     * These fields hold the content of track-info dialog 2. onSaveInstanceState writes them and
     * onCreate reads them back, so the dialog shows the same text after a configuration change.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) and cleared when a
     * result arrives or the lookup is cancelled. It is saved as a parcelable, so a lookup
     * interrupted by recreation is started again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader. Cancelling progress dialog 3 or destroying the activity cancels it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared against a stream URI by isNewHtml; a match skips the stream status request and
     * shows blank info instead. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be shown. The dialog's OK and cancel handlers clear it, and
     * onSaveInstanceState reads it to decide whether to store the scroll offset.
     */
    boolean showingTrackInfo;

    // Screen display rotation
    private int displayRotation = -1;

    // Auto-play the specified track if non-negative
    private int autoPlayTrack = -1;

    // Connection to the audio service

    private ServiceConnection audioConnection = new ServiceConnection () {
        // Runs after bindService from onStart or playTrack. It takes the service from the binder's
        // reference, so audioService may still be null, and later steps test for that. It then
        // syncs the UI, reconciles playlists and handles pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            // Set even when the reference came back null, so onStart will not bind again while
            // this connection lasts.
            serviceBound = true;

            // Update the UI
            refreshPlaybackUi();

            // The blinker is not running in a freshly bound activity, so a service already paused
            // on this list has its blinking time display started here.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (statusBlinker != null)
                    statusBlinker.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist newPlaylist = audioService.getPlaylist();
                // Three outcomes. If the service holds a non-empty list that matches ours, we
                // adopt the service's instance so both sides share one current index and state. If
                // its non-empty list does not match, nothing changes and the service keeps playing
                // the other list. If it has no list or an empty one, our list is handed over.
                if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                    if (playlist.matches(newPlaylist)) {
                        // Same list - switch to the service's playlist
                        playlist = newPlaylist;
                        // Whenever the activity hands a list to the service or adopts one from it,
                        // it resets trackCounter and turns auto-play off; playTrack and the
                        // context actions repeat the same pair.
                        audioService.trackCounter = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(newPlaylist);
                    }
                }
                else {
                    // Give the audio service our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackCounter = 0;
                    audioService.setAutoPlay(false);
                }

                // Should we auto-select a track now that the service has connected?
                if (autoPlayTrack >= 0) {
                    // A track requested by the launching intent wins over the general auto-play of
                    // track 0. Both requests are used up here, so refreshPlaylistView does not
                    // play again. As there, it starts only when the service is stopped, or paused
                    // on another list.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Unlike the branch above and refreshPlaylistView, this path plays track 0
                    // without checking whether the service is already playing something.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn after the reconcile because getShuffleMode and
            // getRepeatMode can fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection () {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Selects the cache file "audio_cache.dat" first, then calls mergeAndDelete with the
            // activity-named file, so the merge runs after the switch.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio456068_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A request tied to the old binding cannot complete, so it is forgotten.
            pendingCacheRequest = null;
        }
    };

    // Toggles the current time display while paused
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the current-time label and flips blinkState, so alternate
            // ticks give on, off, on. When the label has not been looked up yet, the tick does
            // nothing and the state is not flipped.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and current time once, then posts itself again 1000 ms later while the
     * service reports playing. The loop therefore stops by itself on pause or stop, and
     * refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // -1 means the service has no position yet. The bar is given -1, which SeekBar
                // clamps to its minimum, and the label shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Receives and acts upon broadcasts of changes in the audio service state
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev686881.app882918.broadcast.STATE_CHANGED".equals(action))
            {
                // Get the new player state and convert to an enum value
                String statusString = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.STATE");
                intent.getIntExtra("com.mivorio.dev686881.app882918.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the extra is missing or names no PlaybackState, so the
                // service must send one of the enum names exactly.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);

                switch (state)
                {
                    // Preparing shows the pause button, stops any pause blink and resets the time
                    // to 0:00 before the new track reports a position.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopStatusBlink();

                        // Reset the time display
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // onStop nulls seekBar, so a Stopped broadcast arriving before
                    // refreshPlaybackUi has run looks the view up again.
                    case Stopped:
                        // If the associated UI elements have not yet been set up, find them now.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        // The title is blanked unless it already shows the no-track placeholder,
                        // which is left in place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;

                    case Playing:
                        // refreshPlaybackUi sets the duration and total time, then restarts
                        // progressUpdater for the playing track.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;

                    case Paused:
                        // On pause the play button returns and the current-time label starts
                        // blinking until Preparing, Stopped or Playing stops it.
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null)
                            statusBlinker.start();
                        break;

                    default:
                        break;
                }

                // Refresh the list view to update the status icon for the selected track
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev686881.app882918.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes in the same units that seekBar's maximum was set from,
                    // via getDuration in refreshPlaybackUi.
                    int pos = intent.getIntExtra("com.mivorio.dev686881.app882918.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev686881.app882918.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatusText = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track placeholder. When the service is
                // stopped and the title shows something other than the placeholder, the title is
                // blanked instead, matching the Stopped case.
                if ((newStatusText == null) || (newStatusText.length() == 0))
                    newStatusText = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    newStatusText = "";
                setTitleText(newStatusText);
            }
            else if ("com.mivorio.dev686881.app882918.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev686881.app882918.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A missing message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }

    }

    // Receives broadcasts of changes in the audio cache service state
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    // Class to receive messages from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A loaded list replaces ours, keeps the user's shuffle and repeat modes, goes to the
            // service and is saved again. The playback UI and pause blink are then refreshed
            // against the new list.
            if ("com.mivorio.dev686881.app882918.Audio456068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is reassigned, because matches must compare the
                // service's list with the old list. It is true when the service has no list or is
                // playing ours.
                boolean wasPlayingCurrentList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap so that the new list takes on the modes
                // already in effect rather than whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist newPlaylist = Audio456068_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Maintain repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (wasPlayingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackCounter = 0;
                    }

                    // We may need to update the player transport
                    refreshPlaybackUi();

                    // We may be paused
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (statusBlinker != null)
                            statusBlinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev686881.app882918.Audio456068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was loaded, so the list is rebuilt by expansion, which starts the
                // manager service and the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev686881.app882918.Audio456068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED, except that nothing is saved here, because
                // expandPlaylist asked the manager to save after expanding.
                boolean wasPlayingCurrentList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist newPlaylist = Audio456068_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Maintain repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlayingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackCounter = 0;
                    }
                }

                // Stop the spinning "refresh" icon
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev686881.app882918.Audio456068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev686881.app882918.Audio456068.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws on a status name that is not a PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only expansion errors have visible state to undo, the refresh spinner;
                        // save and load errors are passed over.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track if it is the same list
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a list. Both callers have just assigned
        // newPlaylist to the playlist field, so the comparison below is usually against the same
        // list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldAudioServicePlaylist = audioService.getPlaylist();
            // When the service had no list, the new one is simply handed over below with no index
            // to carry across.
            if (oldAudioServicePlaylist != null) {
                Playlist.sync();

                // When the service's list differs from ours, it is checked against the new list.
                // If they do not match, the service is playing some other list and is left
                // untouched.
                if (!oldAudioServicePlaylist.isEqualTo(playlist)) {
                    if (!oldAudioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Set the current item on the new playlist to the item playing on the old list.
                    int newPlaylistIndex = oldAudioServicePlaylist.getCurrentIndex();
                    if ((newPlaylistIndex == -1) || !AudioItem.sameTrack(oldAudioServicePlaylist.getItem(newPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // See if we can find it on the new list
                            newPlaylistIndex = newPlaylist.indexOf(audioItem);

                            if (newPlaylistIndex == -1) {
                                newPlaylistIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            newPlaylistIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newPlaylistIndex)) {
                        newPlaylist.setCurrentIndex(newPlaylistIndex);
                    }
                }

                // The service's playback state is copied onto the new list, so savePlaybackState
                // later stores the state that is really in effect.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.trackCounter = 0;
        }
    }

    // Checks whether the cached file exists
    private boolean cacheFileExists(String fileName) {
        // False without a cache service or for a null or empty name. Otherwise the cache service
        // supplies the on-disk path and the file's presence is checked.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Brings cache records for our playlist in line with the files on disk and with the service's
     * playback state. doInBackground runs off the main thread but reads playlist, audioService and
     * audioCacheService, which the main thread can change meanwhile; onStop cancels the task.
     */
    final class CacheUpdateTask extends AsyncTask {

        // Everything in here happens on a background thread
        @Override
        protected final Object doInBackground(Object[] params) {
            // Decides whether onPostExecute redraws the list; it becomes true only when a cache
            // record was changed.
            boolean updated = false;

            if ((playlist != null) && (audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autodownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // With a service bound, the loop also writes play states. The current item
                    // only counts when the service is playing this list; otherwise the comparison
                    // is made against AudioItem.empty().
                    boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem playingCurrentItem = playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = playlist.size();
                    // isCancelled is checked before each track, so cancel(true) from onStop ends
                    // the scan after the current item.
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(playingCurrentItem);

                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // The record says cached, but caching is off or the file is gone,
                                // so the flag is cleared.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && cacheFileExists(cacheItem.uri))) {
                                        // Tell the cache service that the file is not present
                                        audioCacheService.setItemCached(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    if (cacheEnabled && cacheFileExists(cacheItem.uri)) {
                                        // Tell the cache service that the file is present
                                        audioCacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(uri, CacheItem.ItemState.NONE);
                                    }

                                    updated = true;
                                }

                                // The state is read from cacheItem as it was fetched before the
                                // calls above.
                                CacheItem.ItemState cacheItemState = cacheItem.state;
                                // With auto-download on, queued tracks start downloading, except
                                // live streams and items that report they cannot be downloaded.
                                if (autodownloadEnabled && (cacheItemState == CacheItem.ItemState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                                        audioCacheService.downloadFile(audioItem.uri);
                                }
                                else if ((cacheItemState == CacheItem.ItemState.PLAYING) ||
                                        (cacheItemState == CacheItem.ItemState.STREAMING)) {
                                    // A PLAYING or STREAMING record on any item other than the one
                                    // the service is playing on this list is stale, so it becomes
                                    // STOPPED.
                                    if (!playingCurrentPlaylist || !isCurrentItem) {
                                        audioCacheService.setItemStatus(uri, CacheItem.ItemState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Update the audio cache service with the current play/pause state
                            if (playingCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setItemStatus(uri, audioService.isStreaming() ? CacheItem.ItemState.STREAMING : CacheItem.ItemState.PLAYING);
                                    updated = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(uri, CacheItem.ItemState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int numTracks = playlist.size();
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && cacheFileExists(cacheItem.uri)) {
                                        continue;
                                    }
                                    audioCacheService.setItemCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.ItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && cacheFileExists(cacheItem.uri)) {
                                        audioCacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(uri, CacheItem.ItemState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // The list is redrawn only when the task was not cancelled, a record actually changed
            // and the view still exists.
            if (!isCancelled() && updated && (playlistView != null)) {
                // Refresh the list view to show any changes to the file status.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Receives the Shoutcast metadata of a stream
    private class ShoutcastParseCallback {
        private final AudioItem audioItem;

        ShoutcastParseCallback(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        public void onShoutcastInfo(StreamStatus info) {
            showTrackInfo(audioItem, info);
        }
    }

    // Receives the metadata of a track file
    private class MetadataLoadCallback implements TrackInfoCallback {
        private final AudioItem audioItem;

        MetadataLoadCallback(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // A file that can't be read has no tags.
            final String title = info != null ? info.title : null;
            final String album = info != null ? info.album : null;
            final String artist = info != null ? info.artist : null;
            final String year = info != null ? info.year : null;
            // Cleared straight away, so cancelling progress dialog 3 after this point has no task
            // to cancel.
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        // An empty or missing title tag falls back to the playlist's title. For
                        // example, a tag title of "" shows audioItem.title. The stream section is
                        // emptied because a file has none.
                        trackTitle = (title != null) && (title.length() > 0) ? title : audioItem.title;
                        trackAlbum = album;
                        trackArtist = artist;
                        trackYear = year;
                        trackShoutcast = "";
                        trackDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Invoked when the context menu of a track is about to be shown.
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // With no playlist or an invalid index, the menu gets neither a header nor items.
        if ((playlist == null) || !playlist.isValidIndex(trackIndex))
            return;

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The group id chooses the action and the item id carries the track index;
            // onContextItemSelected reads both back. Track info is offered only when the item
            // exists.
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone also needs telephony. hasTelephony counts a device whose TelephonyManager is
        // missing as a phone.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onToolbarSwatchReady(int titleBackgroundColor, int statusBarColor) {
        // -1 means no title color was found, so the transport keeps its background; the status bar
        // color still goes to applyToolbarColors, where -1 means theme colors.
        if (titleBackgroundColor != -1) {
            toolbarColor = titleBackgroundColor;

            // Switch the playback transport background color
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(statusBarColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio456068_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the base class's delayed load, the ad is loaded again into contentAdLayout.
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isTheme(this, "material");
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the ViewStub music_controls, the RecyclerView recycler and
        // contentAdLayout, which onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Setup order matters: the transport stub is inflated before any button lookups, and the
        // playlist view and layout manager exist before the playlist is built or requested.
        setToolbarTitle(R.string.Audio456068_activity_title);

        // Inflate the playback controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID as the inflated id, the inflated root keeps the id from
            // music_controls.xml. onToolbarSwatchReady later looks up R.id.music_controls as a
            // LinearLayout, which only works if that root carries the same id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only when the field is still null, so the same lookup in
        // updatePlayPauseButtons can reuse them.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        playlistView = findViewById(R.id.recycler);
        // Row count changes do not resize the RecyclerView itself, so setHasFixedSize lets it skip
        // that layout pass.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultIconId == -1)
            defaultIconId = IconResolver.getDefaultSourceId(this);

        // True when the info dialog was open or a lookup was in flight when state was saved. It
        // only chooses the maximum age for loadPlaylist below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored through setTitleText, which also looks up the title view, so
            // the text survives recreation even before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on each create; no auto-play of track 0 is pending when the activity starts.
        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its saved copy and a fixed
        // list is built from resources at once. When it is busy, its pending broadcast will
        // deliver the list, so only the flags and the spinner are set here.
        if (!Audio456068_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio456068_track_types, R.array.Audio456068_track_files);
            if (playlistExpandable) {
                // Expandable lists get the refresh action; while track info is pending, 0 is passed
                // instead.
                needRefreshAction = true;

                // Reload a saved playlist if it is less than a day old, unless track info is being shown.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // The fixed list is built in place from the four resource arrays, using the stored
                // shuffle and repeat modes and the class name as its id.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.path = "Audio456068/playlist_882918_686881_456068";
                Playlist.Builder resourceExpander = expander.addTracks(this, R.array.Audio456068_track_files,
                        R.array.Audio456068_track_titles, R.array.Audio456068_track_descriptions,
                        R.array.Audio456068_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.playlistMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // In a new instance audioService is still null, so this call only installs the
                // adapter and restores the scroll position; auto-play waits for
                // onServiceConnected.
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                // After a restore, the saved flags are kept; only a fresh start works out
                // expandability again.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio456068_track_types, R.array.Audio456068_track_files);
            }

            if (Audio456068_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 selects colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    private Playlist.PlaylistMode getShuffleMode() {
        // The stored preference wins, with SEQUENTIAL as its default. A stored name that is not an
        // enum constant makes valueOf throw. The fallbacks to the list, the service or SEQUENTIAL
        // apply only when getPrefs yields null.
        Playlist.PlaylistMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));

        if (playlistMode == null) {
            if (playlist != null)
                playlistMode = playlist.playlistMode;
            else if (audioService != null)
                playlistMode = audioService.getPlaylistMode();
            else
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode for the repeat mode, with OFF as the default.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private SharedPreferences getPrefs() {
        // This named file holds the shuffle and repeat modes. It is separate from the
        // getPreferences file that savePlaybackState uses for scroll and playback state.
        return getSharedPreferences("com.mivorio.dev686881.app882918.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each key here has a matching read in onCreate, so renaming one breaks restoration.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        View scrollView;
        // The scroll offset is stored only while the dialog is open. Otherwise the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return. EXPANDED runs the expansion again, and
        // SAVED reloads a copy up to a day old. Any other status leaves the list as
        // it is.
        if (playlistExpandable) {
            // Resets AdHelper's timer before the playlist is refreshed.
            AdHelper.resetAdTimer();

            PlaylistStatus status = Audio456068_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        // Looked up only while the field is null. onStop does not clear this field, so the same
        // view is reused across restarts.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTimeText);
    }

    private void setTotalTimeText(String totalTimeText) {
        // Same lazy lookup as setCurrentTimeText, for the total-time label.
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTimeText);
    }

    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // pendingRequestCode holds the request id (1 ringtone, 2 notification, 3 alarm) and
        // pendingTrackIndex holds the track index. Both go back to -1 when the request ends. A -1
        // in either one stops onActivityResult from retrying.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Setting a sound needs both WRITE_SETTINGS, checked by the caller, and storage write
        // access, checked here.
        boolean canWriteFiles = true;

        // Setting a sound requires writing to external storage.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            canWriteFiles = false;
        }

        if (!canWriteFiles) {
            // When a rationale is due, the dialog explains first. OK requests the permission with
            // pendingRequestCode; Cancel, back or touching outside clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationaleMessage = getString(R.string.file_save_permission_request);
                showPermissionDialog(rationaleMessage,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            // Proceed with the request
                                            String permissions[] = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                            ActivityCompat.requestPermissions(Audio456068.this, permissions, pendingRequestCode);
                                        }
                                        break;

                                    default:
                                        {
                                            pendingRequestCode = -1;
                                            pendingTrackIndex = -1;
                                        }
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                String permissions[] = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // Without a rationale, the permission is requested directly. The answer comes to
                // onRequestPermissionsResult with ringtoneType as the request code.
                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
            }
        }
        else {
            // Access is already granted, so the sound is set at once. For example,
            // REQUEST_ID_NOTIFICATION (2) becomes RingtoneManager.TYPE_NOTIFICATION. Any other
            // code sets nothing.
            int soundType = -1;
            switch (ringtoneType) {
                case REQUEST_ID_RINGTONE:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(trackIndex, soundType);
                    break;

                case REQUEST_ID_NOTIFICATION:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(trackIndex, soundType);
                    break;

                case REQUEST_ID_ALARM:
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(trackIndex, soundType);
                    break;

                default:
                    break;
            }

            // Cleared because this request has finished here. onActivityResult uses -1 to tell
            // that nothing is pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private String getSoundTypeName(int soundType)
    {
        int resourceId;

        // Get the type name
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resourceId);
    }

    private void setAsSound(int trackIndex, int soundType)
    {
        // Checks run in order: storage mounted, a playlist present, a valid item, not a live
        // stream, and telephony when a ringtone is wanted. Each failure shows a long toast and
        // stops there.
        String storageState = Environment.getExternalStorageState();
        boolean canWriteToSd = Environment.MEDIA_MOUNTED.equals(storageState);

        if (!canWriteToSd)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Get the item corresponding to the user selection
        AudioItem audioItem = null;
        if (playlist != null)
        {
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Instantiate an Intent to set the ringtone (or notification sound).
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev686881.app882918.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev686881.app882918.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev686881.app882918.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives both outcomes of SetRingtoneService; neither changes this screen.
            String action = intent.getAction();
            if ("com.mivorio.dev686881.app882918.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev686881.app882918.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void expandPlaylist() {
        // Start the playlist manager service to expand the file list.
        Intent serviceIntent = new Intent("com.mivorio.dev686881.app882918.Audio456068.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio456068_PlaylistManager.class);

        // An empty list with this screen's path, modes and id is published to the manager before
        // the service starts. The manager fills it from the resource arrays, saves it, and the
        // PLAYLIST_EXPANDED receiver then picks it up through getCurrentPlaylist.
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.path = "Audio456068/playlist_882918_686881_456068";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio456068_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456068_track_files);
        serviceIntent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456068_track_titles);
        serviceIntent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456068_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456068_track_types);

        serviceIntent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.FILENAME", "Audio456068_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service.
        startService(serviceIntent);
        // The spinner shows until an expansion result or error broadcast, or onStop, stops it.
        startRefreshAnimation();
    }

    /**
     * maxAgeInMillisecs limits how old the saved file may be; callers pass DateUtils.DAY_IN_MILLIS or
     * 0.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        // Start the playlist manager service to load the saved playlist.
        Intent serviceIntent = new Intent("com.mivorio.dev686881.app882918.Audio456068.PlaylistManager.action.LOAD", null, this, Audio456068_PlaylistManager.class);

        serviceIntent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.FILENAME", "Audio456068_playlist.json");

        // maxAgeInMillisecs tells the playlist manager service how old a saved playlist may be.
        serviceIntent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);

        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
        // expansion instead.
        startService(serviceIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag after saving.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on each pause, so the scroll position and playback state survive the app being
        // closed.
        savePlaybackState();

        configRetained = false;
    }

    private void savePlaybackState() {
        // Save the position in the track list in case the user exits the app
        if (layoutManager != null) {
            // Get the first item that is completely visible
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, position 0 is stored.
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Remember where we are in the list so we can scroll back there
                    editor.putInt(LIST_INDEX, firstVisibleItem);

                    if (playlist != null) {
                        // Store the playback state in our preferences
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // False when either side is missing; otherwise Playlist.matches decides whether the
        // service is playing our list.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Before Android 6.0 (API 23) there is no runtime WRITE_SETTINGS grant, so writing counts
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private boolean hasTelephony() {
        TelephonyManager tManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having telephony; one whose phone type is
        // NONE does not.
        return (tManager == null) || (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Kept so that onActivityResult can resume the same request when the user returns from the
        // system screen.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        String permissionRationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionRationale, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Proceed with the request
                        Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // OK opens the system "modify system settings" screen for this package
                        // with request code 50. Cancel, back or touching outside drops the
                        // request.
                        requestIntent.setData(Uri.parse("package:com.mivorio.dev686881.app882918"));
                        startActivityForResult(requestIntent, 50);
                    }
                    break;

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // After the settings screen, a granted permission re-enters setRingtoneWithPermission,
        // which continues with the storage check. A refusal clears the pending request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Cancelled.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // requestCode is the request id that was passed to requestPermissions, while the track
        // index comes from pendingTrackIndex. An empty grantResults, as happens when the request
        // is interrupted, counts as refused.
        switch (requestCode) {
            case REQUEST_ID_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_ID_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ID_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, including codes handed to the base class, so a later
        // settings result cannot replay an old request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a changed player-type preference takes effect when the screen
        // comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays true until onStop, so repeated starts before the connection arrives
        // do not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to the audio service
            Intent audioServiceIntent = new Intent("com.mivorio.dev686881.app882918.audio.action.START", null, this, AudioService.class);
            // The START intent both binds the service and creates it if needed.
            audioServiceIntent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this process, in line with
        // the service-side senders.
        if (audioServiceReceiver == null) {
            // Listen for changes in the audio service state
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev686881.app882918.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev686881.app882918.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev686881.app882918.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev686881.app882918.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev686881.app882918.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            // Listen if a ringtone/notification sound is set
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev686881.app882918.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev686881.app882918.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            // Listen for messages from the playlist manager service
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev686881.app882918.Audio456068.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev686881.app882918.Audio456068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev686881.app882918.Audio456068.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev686881.app882918.Audio456068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev686881.app882918.Audio456068.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Before the connection arrives, this shows the disabled, no-track state;
        // onServiceConnected refreshes it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is still working on it.
        if (playlistExpandable && !Audio456068_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // cancel(true) may interrupt doInBackground, and its loop stops at the next
            // isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbind from the audio service
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear out references to view objects
        titleView = null;
        seekBar = null;

        // Removes the spinner's action view so that it does not remain on the menu while the
        // activity is stopped.
        stopRefreshAnimation();
    }

    void startRefreshAnimation() {
        // Before the options menu exists, the request is remembered in startProgressPending, and
        // onCreateOptionsMenu starts the spinner once refreshItem is set.
        if (refreshItem != null) {
            // The refresh item's icon is replaced by an indeterminate ProgressBar as its action
            // view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // A null action view restores the item's normal icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressPending = false;
    }

    void refreshPlaylistView() {
        if (playlistView == null)
            return;

        // Make sure we have an adapter.
        if (playlistView.getAdapter() == null) {
            // The adapter is created once; later calls only swap its playlist, which keeps the
            // RecyclerView's state.
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio456068));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Each refresh scrolls back to the stored first visible row, defaulting to 0.
            int listIndex = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // See if we need to autoplay a track now that the playlist is ready for us.
        if ((playlist != null) && (audioService != null)) {
            // A requested track is played only when the service is stopped, or paused on a
            // different list. The request is used up either way. For example, with the service
            // paused on this list, nothing plays and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // With neither request pending, the method ends here.
                if (!autoPlayPending)
                    return;

                boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Make the share item look like an action button
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove the share action
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshItem is kept so that the spinner can be started and stopped on it later.
            // Non-expandable lists lose the refresh item, and refreshItem becomes null.
            refreshItem = menu.findItem(R.id.refresh);

            // Start the progress wheel animation if it was requested before the item existed.
            if (startProgressPending)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;

            // Remove overflow item
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Override to do cleanup
    @Override
    protected void onDestroy() {
        // A running info lookup is cancelled so that its callback does not post dialog work after
        // destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Dropping the reference makes receivers or callbacks that run late treat the service as
        // absent.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view != null)
        {
            switch (view.getId()) {
                case R.id.next:
                    // When the service is playing our list, the service's next action moves
                    // playback. Otherwise only our list's current index moves and the rows are
                    // redrawn, with no sound.
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null) {
                        // This is just a UI event (no audio playback).
                        playlist.next(Playlist.AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.prev:
                    // Mirror of the next branch, using the previous action and Playlist.previous.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null) {
                        // This is just a UI event (no audio playback).
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.play:
                    if (audioService != null)
                    {
                        // Start playing the audio in the service.
                        audioService.setPlaylist(playlist);
                        audioService.trackCounter = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev686881.app882918.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE, then toasts the new state.
                    Playlist.PlaylistMode playlistMode = getShuffleMode();
                    if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
                        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        // The service's own pause action is sent, so pausing goes through the same
                        // path as the notification controls.
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        // Sends the service's stop action; the Stopped broadcast then resets the
                        // transport.
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private void playTrack(int listIndex) {
        // Select the track
        if (playlist != null)
            playlist.setCurrentIndex(listIndex);

        // The item comes from the adapter, which holds the same playlist after
        // refreshPlaylistView; without an adapter or an item nothing is played.
        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(listIndex) : null;
        if ((audioItem != null) && (audioService != null)) {
            // Start playing the audio in the service.
            audioService.setPlaylist(playlist);
            audioService.trackCounter = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev686881.app882918.extra.TRACK_INDEX", listIndex);
            // startService delivers the play command with the index even while the binding below
            // is still in progress.
            startService(playIntent);

            // Clear the title
            titleView = null;

            // When not yet bound, the play intent is also used to bind; onServiceConnected then
            // refreshes the UI, so refreshPlaybackUi is skipped here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    // Convenience function to update the play/pause buttons
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button appears only when playing and the service is playing our list; in any
        // other case the play button shows.
        if (isPlaying && isPlayingCurrentPlaylist()) {
            if (playButton == null)
                playButton = findViewById(R.id.play);

            if (playButton != null)
                playButton.setVisibility(View.GONE);

            if (pauseButton == null)
                pauseButton = findViewById(R.id.pause);

            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        }
        else {
            if (playButton == null)
                playButton = findViewById(R.id.play);

            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);

            if (pauseButton == null)
                pauseButton = findViewById(R.id.pause);

            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTitleText(String text) {
        // statusText is kept even while no view exists. It is saved with the instance state and
        // compared against the no-track text in several places.
        statusText = text;

        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE only changes the tint and keeps the current drawable; the other modes reset
            // the drawable and use the inactive color.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the plain repeat icon in
            // the active color, and OFF or other values use the inactive color.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void refreshPlaybackUi() {
        // Looked up again on each call because onStop nulls seekBar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is playing our list, the bar is enabled and filled from the
            // service. Otherwise everything resets to the no-track state.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title view
                    // is unknown or the title is missing or the placeholder, so an error message
                    // already shown is kept.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        // The player may not know its position yet.
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // -1 from getDuration shows as 0:00 total time.
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progressUpdater loop while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. A drag seeks the service only when it is
                // playing our list, but the time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar skbar, int pos, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar skbar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar skbar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopStatusBlink();
                // Rows are redrawn so that no row keeps a playing status icon.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev686881.app882918.Audio456068.PlaylistManager.action.SAVE", null, this, Audio456068_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.FILENAME", "Audio456068_playlist.json");

        // The manager reads the list through the static setter, so it must be published before the
        // SAVE intent starts the service.
        Audio456068_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistManagerIntent);
    }

    // Stops the blinking and shows the current time again
    void stopStatusBlink() {
        // Does nothing until the current-time view has been looked up; otherwise the label is made
        // visible again whatever point the blink had reached.
        if ((statusBlinker != null) && (currentTimeView != null)) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setShuffleMode(Playlist.PlaylistMode mode, String toastText) {
        // Our list is reshuffled when SHUFFLE is chosen. The service's list is reshuffled only
        // when there is no local list or its order differs from ours. For example, when both are
        // the same instance, the order already matches and it is not shuffled twice.
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if ((playlist == null) || !audioServicePlaylist.hasSameOrder(playlist))
                    audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Remember the mode in our preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads first.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service's repeat mode is set through its setter, while the local list's field is set
        // directly. The preference under REPEAT_MODE keeps the choice for getRepeatMode.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Remember the mode in our preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is created lazily and reused, so quick taps replace its text instead of
            // queueing several toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // OK and Cancel share one listener, which tells them apart by which. Back or touching
        // outside goes to the cancel listener instead.
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void applyToolbarColors(int color) {
        // -1 takes the primary color of the toolbar theme. If the theme gives none, the previous
        // activeColor stays, starting at 0xDFFFFFFF. Any other value is used as the active color
        // as given.
        if (color == -1) {
            // Default - theme dependent
            int themeToolbarId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (themeToolbarId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainThemeAttributes(this, themeToolbarId));
            }
        }
        else {
            // Use explicitly specified color
            activeColor = color;
        }

        // The inactive color starts equal to the active one and is changed only when a toolbar
        // theme supplies a secondary color.
        inactiveColor = activeColor;

        // If we can, apply the toolbar theme to work out the inactive color.
        int themeToolbarId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (themeToolbarId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeAttributes(this, themeToolbarId), activeColor);
        }

        // The transport buttons and time labels take the active color. The shuffle and repeat
        // indicators start inactive until their update methods tint them by mode.
        ImageView button = findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        button = findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Apply active color to the track title and time labels
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        button = findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        button = findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    // Invoked when the user selects an item from the context menu.
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The listIndex of the track item
        int itemIndex = menuItem.getItemId();
        // An item id of -1 did not come from onCreateTrackMenu, which stores the track index
        // there, so the base class handles it.
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // The group id picks the action and the item id is the track index, as set up in
        // onCreateTrackMenu.
        switch (menuItem.getGroupId()) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled) {
                    // System settings permission comes first; setRingtoneWithPermission then
                    // checks storage access. The notification and alarm cases below follow the
                    // same chain.
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_ID_RINGTONE, itemIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_ID_RINGTONE, itemIndex);
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_ID_NOTIFICATION, itemIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_ID_NOTIFICATION, itemIndex);
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_ID_ALARM, itemIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_ID_ALARM, itemIndex);
                }
                break;

            case 4:
            {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // The launcher-label fallback applies only if the description comes
                            // back empty.
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, IconResolver.getLabel(this, defaultIconId));
                            }

                            // A plain-text ACTION_SEND intent is started directly, with no app
                            // chooser.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            case 11:
            {
                // Download the track, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps it from matching, and
                        // replacing, an earlier one for the same service.
                        int requestCode = NotificationIdGenerator.next();

                        // Specify the intent to play the item once it has downloaded.
                        Playlist p = playlist;
                        String title = audioItem.title;

                        // The deferred play command carries the track index, the playlist id, the
                        // manager's action prefix, the title when it is not empty, and a
                        // PendingIntent that reloads the saved list.
                        Intent playIntent = new Intent("com.mivorio.dev686881.app882918.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev686881.app882918.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYER_TYPE", 0);
                        if (p != null)
                            playIntent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYLIST_ID", p.id);
                        playIntent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYLIST_MANAGER_PREFIX", Audio456068_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev686881.app882918.extra.TITLE", title);
                        }

                        // Also pass an intent that makes the playlist manager load the playlist again.
                        Intent loadIntent = Audio456068_PlaylistManager.createLoadIntent(this, "Audio456068_playlist.json");
                        playIntent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));

                        // Get the pending intent for the play request.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With a bound cache service, the download is requested directly.
                        // Otherwise a DOWNLOAD intent starts the service with the same
                        // play-after-download PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else {
                            // Ask the audio cache service to download and play once finished.
                            Intent downloadIntent = new Intent("com.mivorio.dev686881.app882918.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;

            case 12:
            {
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // A plain download with no playback afterwards, again direct when bound
                        // and by intent otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.mivorio.dev686881.app882918.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY", false);

                        startService(downloadIntent);
                        return true;
                    }
                }
            }
            break;

            case 13:
            {
                // Cancel the download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
            }
            break;

            case 14:
            case 15:
            {
                // Start playing the selected media item.
                playTrack(itemIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 16:
            {
                // Pause playback of the selected item
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.trackCounter = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
            }
            break;

            case 17:
            {
                // Stop playback of the selected item
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.trackCounter = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
            }
            break;

            case 18:
            {
                // Reset the progress of the selected item
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;

                    // For the current playing item, playback seeks to 0 and the stored download
                    // progress is reset. For any other item, only the stored progress is reset,
                    // which needs the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.trackCounter = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getUri(itemIndex), 0);
                        }

                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.getUri(itemIndex), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;

            case 19:
            {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        // Deleting goes straight to the bound cache service, or through a DELETE
                        // intent when none is bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.mivorio.dev686881.app882918.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // The handled cases end here with true, whether or not they could act.
        return true;
    }

    private String describeItem(AudioItem audioItem) {
        String itemText = "";

        if (audioItem != null) {
            // The text is built as title, then the non-empty artist, album and year in
            // parentheses, then the URI for remote items. For example, title "Song", an empty
            // artist, album "Live" and year "1999" give "Song (Live, 1999)". Without a title, only
            // the URI is used.
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                boolean containsArtist = audioItem.artist != null ? audioItem.artist.length() > 0 : false;
                boolean containsAlbum = audioItem.album != null ? audioItem.album.length() > 0 : false;
                boolean containsYear = audioItem.year != null ? audioItem.year.length() > 0 : false;

                itemText = audioItem.title;
                if (containsArtist || containsAlbum || containsYear) {
                    itemText += " (";

                    if (containsArtist) {
                        itemText += audioItem.artist;
                        if (containsAlbum)
                            itemText += ", " + audioItem.album;
                        if (containsYear)
                            itemText += ", " + audioItem.year;
                    } else if (containsAlbum) {
                        itemText += audioItem.album;
                        if (containsYear)
                            itemText += ", " + audioItem.year;
                    } else if (containsYear)
                        itemText += audioItem.year;

                    itemText += ")";
                }

                if (audioItem.isRemote())
                    itemText += (itemText.length() > 0 ? " " : "") + audioItem.uri;
            } else {
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
                    itemText = audioItem.uri;
            }
        }

        // The result is wrapped in the listening_to string, including when itemText is empty.
        return getString(R.string.listening_to, itemText);
    }

    // Fills in the track info fields from the stream metadata
    private void setShoutcastTrackInfo(AudioItem audioItem, StreamStatus info) {
        String shoutcastText;
        // StreamStatus.empty() counts as no metadata and is compared by identity. With metadata, the
        // title becomes the item title, a blank line, then the current song, and a status of 0
        // means offline. Artist, album and year are always cleared for streams.
        if ((info != null) && (info != StreamStatus.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle() : audioItem.title;
            // The stream section has five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        }
        else {
            trackTitle = audioItem.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final StreamStatus info) {
        // Called when stream metadata arrives. Task and pending item are cleared at once, and the
        // dialog changes are posted to handler, which closes progress dialog 3 before track-info
        // dialog 2 is filled and shown.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setShoutcastTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String uri) {
        // False for a null URI, or for the URI stored in lastBadHtml, which onPrepareDialog uses
        // to skip the stream request.
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The view is inflated when the dialog is created and kept in trackInfoView, where
            // onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so a later save does
                                // not reopen the dialog after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
            {
                // Progress while getting the track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Backing out cancels the running loader and removes the dialog; with no
                        // loader running, the dialog stays.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before each showing of dialog 2. It returns early unless the dialog is meant to be
        // showing and its view exists.
        if (id == 2)
        {
            if (!showingTrackInfo || (trackInfoView == null))
                return;

            TextView textView;
            View view;

            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
                textView.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));

            view = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            // Each section has a heading, a divider and a text. All three are shown only when the
            // value is non-empty; otherwise all three are hidden. The album, year, stream and
            // description sections below follow the same pattern.
            if ((trackArtist != null) && (trackArtist.length() > 0)) {
                if (view != null)
                    view.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null)
                    view.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            view = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                if (view != null)
                    view.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null)
                    view.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            view = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if ((trackYear != null) && (trackYear.length() > 0)) {
                if (view != null)
                    view.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null)
                    view.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                if (view != null)
                    view.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null)
                    view.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            view = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if ((trackDescription != null) && (trackDescription.length() > 0)) {
                if (view != null)
                    view.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore the scroll position
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (view != null)
                    view.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
        else if (id == 3) {
            // Preparing dialog 3 starts the lookup. Streams use StreamStatusTask unless the URI is
            // the one in lastBadHtml, which gets blank info. Assets read tags from an asset file
            // descriptor, and other items load metadata from their URI.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    // Stream - use Shoutcast metadata if we can get it.
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        StreamStatusTask shoutcastTask = new StreamStatusTask(new Audio456068ItemLoadListener(this, audioItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { audioItem.uri });
                        return;
                    }

                    // Skip meta data request
                    handler.post(new Audio456068BlankTrackInfo(this, audioItem));
                    return;
                }

                // Not streaming - request track metadata.
                pendingTrackItem = audioItem;
                MetadataLoadCallback callback = new MetadataLoadCallback(audioItem);

                if (audioItem.isAsset()) {
                    // Local audio
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        // The track file is relative to the playlist's folder, if it has one.
                        String assetUri = audioItem.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // The asset path is prefixed with the playlist folder when one is set. For
                        // example, folder "sounds" and URI "a.mp3" give "sounds/a.mp3".
                        String assetFilePath = (audioFolder != null) && !"".equals(audioFolder) ? audioFolder + "/" + assetUri : assetUri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilePath) });
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened closes the progress dialog and shows a
                        // toast naming the track.
                        e.printStackTrace();

                        // Make user aware of problem
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio456068.this, getString(R.string.problem_getting_track_info, audioItem.title), Toast.LENGTH_LONG).show();
                                }
                            });
                        return;
                    }
                }

                // Hosted on a web server
                MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[] { audioItem.uri });
                return;
            }

            // With no item to fetch, as after a restore without one, the progress dialog is closed
            // with the failure toast.
            if (handler != null)
                handler.post(new Audio456068ToastRunnable(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the menu items for the current shuffle and repeat modes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // Radio states follow the stored modes. Any shuffle mode other than SEQUENTIAL checks
        // "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                int menuItemId = R.id.shuffle_mode_off;
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                switch (playlistMode) {
                    case SEQUENTIAL:
                        menuItemId = R.id.shuffle_mode_off;
                        break;

                    default:
                        menuItemId = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem subMenuItem = shuffleSubMenu.findItem(menuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subMenuItem = repeatSubMenu.findItem(menuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            // This option shows a toast and nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Rebuild the playlist
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                // Stop the current track
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.share:
            {
                String text = "";

                // The service's now-playing text comes first, with the URI added for remote items,
                // even when the service is playing another list. Without a service track, our
                // list's current item is described, and the launcher label is the last fallback.
                if ((audioService != null) && audioService.hasTrack()) {
                    String statusString = audioService.getNowPlayingText();
                    if ((statusString != null) && (statusString.length() > 0) && !statusString.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, statusString);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, IconResolver.getLabel(this, defaultIconId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
            }
            break;

            case R.id.shuffle_mode_off:
                // The shuffle options leave handled false, so the base class also receives them
                // after the mode is set.
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat options act only when a playlist exists; otherwise they go to the
                // base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

}
