/*
 * Shows a playlist of tracks in a RecyclerView with transport, shuffle and repeat controls, and
 * drives playback by binding to AudioService and sending it action intents. Playback, ringtone and
 * playlist-manager events come back as local broadcasts, which the three receivers turn into UI
 * updates or playlist swaps. The playlist is either built directly from the track resource arrays
 * in onCreate or loaded and expanded by Audio456058_PlaylistManager, whose broadcast hands the
 * finished list to this activity and then to the service. Shuffle and repeat modes are stored in
 * one preferences file and copied onto both the local playlist and the service's playlist. Track
 * info is a two-dialog flow: dialog 3 runs a loader, and its callback fills the trackInfo fields
 * and shows dialog 2. Setting a sound first asks for write-settings access, then storage
 * permission, with pendingRequestCode and pendingTrackIndex carrying the request through each
 * step.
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
 * The activity passes itself three times to AudioListAdapter in refreshAdapter, so it serves as
 * the row click listener and the row context-menu builder, and its onClick also handles the
 * control buttons.
 */
public class Audio456058 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
    /**
     * Set from the binder in playbackConnection.onServiceConnected and cleared in onDestroy; it
     * stays null until binding completes, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection; while it is null, the cache actions in onContextItemSelected
     * start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Created and registered in onStart only while null, then unregistered and nulled in onStop,
     * so each receiver is registered at most once per start/stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created with the activity, so posted runnables run on the thread that built it;
     * showTrackInfo and the loader failure path post dialog work here.
     */
    private final Handler handler = new Handler();
    /**
     * Can be replaced by the service's own list in onServiceConnected or by the manager's list in
     * PlaylistManagerReceiver, so code that keeps an older reference may see a list that is no
     * longer shown.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheListener cacheListener;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBinding is set before bindService and serviceBound once onServiceConnected runs;
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;
    private int themeColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a new title should
     * replace it.
     */
    private String statusText;
    /**
     * Non-null only while the options menu keeps its refresh item; startRefreshing and
     * stopRefreshing put or remove a spinner on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshing runs before the menu exists, so onCreateOptionsMenu can start the
     * spinner later; stopRefreshing clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed; it is set when
     * the playlist is expandable.
     */
    private boolean needRefreshAction;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * True when the track resources need expanding by the playlist manager; in that case the
     * playlist arrives by broadcast instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFromStart;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no request, and both
     * onServiceConnected and refreshAdapter reset it to -1 once they have acted on it.
     */
    private int autoPlayTrack = -1;
    /**
     * Flipped on each blinker tick; its value decides what the next tick does to timeCurrent.
     */
    private boolean titleVisible = false;
    private Runnable progressUpdater;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Both stay -1 while no sound request is open; they carry the group number and playlist index
     * through the confirm dialogs, the settings screen and the permission result, and every
     * outcome resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * One Toast kept and reused by showToast, so a new message replaces the one on screen.
     */
    private Toast toast = null;
    private static boolean defaultEnabled = true;
    /**
     * True while dialog 2 shows track info; the dialog's OK and cancel listeners clear it, and it
     * is saved and restored with the instance state.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Filled by showTrackInfo or the loader callbacks and read in onPrepareDialog; a null or empty
     * value hides that section of the dialog. All six are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being loaded; it is saved as a parcelable so the loading dialog can
     * restart after recreation, and cleared when loading ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info loader; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoLoader trackInfoTask;
    private int lastRotation = -1;
    /**
     * Uri that isNewBadHtml compares against; a live stream whose uri equals it skips the stream
     * status task and shows empty stream info instead.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 until onCreate resolves the default source id; the share actions use its label when there
     * is no track text.
     */
    int iconRes = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Toggles the visibility of the current time text while playback is paused
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Before timeCurrent has been looked up the tick does nothing, so titleVisible keeps
            // its value.
            if (timeCurrent != null) {
                if (titleVisible)
                    timeCurrent.setVisibility(View.VISIBLE);
                else
                    timeCurrent.setVisibility(View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * progressUpdater reads the position from the service, moves the seek bar and time text, and
     * reposts itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself after a pause or stop.
     */
    public Audio456058() {
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int seekPos = audioService.getCurrentPosition();
                        // A position of -1 from the service is passed to the bar unchanged, but
                        // the time text falls back to 0:00.
                        if (seekPos != -1) {
                            seekBar.setProgress(seekPos);
                            setTimeCurrent(TimeFormatter.format(seekPos));
                        } else {
                            seekBar.setProgress(seekPos);
                            setTimeCurrent("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Reconciles cache records for every playlist track with the files on disk and with the
     * playback state, off the main thread. The activity field must be set before execute, since
     * every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio456058 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            // Becomes true on any status change, which makes onPostExecute redraw the list.
            boolean needUpdate = false;
            // Without a playlist or a bound cache service nothing is checked and the task returns
            // false.
            boolean hasCacheData = activity.playlist != null && activity.cacheService != null;
            if (hasCacheData) {
                // When CacheSettings.isCacheEnabled() is false, every
                // cached or downloaded entry counts as having no file and is reset below.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    AudioItem activePlayingItem;
                    // When the service holds another list, activePlayingItem comes from
                    // AudioItem.empty(), and the playing-state steps further down also require
                    // hasPlayingPlaylist.
                    boolean hasPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (hasPlayingPlaylist)
                        activePlayingItem = activity.audioService.getCurrentItem();
                    else
                        activePlayingItem = AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so cancelling in onStop stops it
                    // between items.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isPlayingTrack = item.isSameAs(activePlayingItem);
                            if (activity.cacheService.isCached(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                // An item marked cached whose file is gone, or any cached item
                                // while caching is disabled, has its cached flag cleared.
                                if (cacheItem.cached) {
                                    // A file counts only when caching is on, the cache entry has a
                                    // non-empty uri, and the path from getCachePath exists.
                                    boolean hasCachedFile = cacheEnabled && activity.cacheService != null && cacheItem.uri != null && cacheItem.uri.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.uri))).exists();
                                    if (!hasCachedFile) {
                                        activity.cacheService.setItemCached(trackUri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    boolean hasCachedFile = cacheEnabled && activity.cacheService != null && cacheItem.uri != null && cacheItem.uri.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.uri))).exists();
                                    if (hasCachedFile) {
                                        activity.cacheService.setItemCached(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.ItemState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                // The state tested here is read from the cacheItem fetched above,
                                // before the updates just made.
                                CacheItem.ItemState cacheState = cacheItem.state;
                                // With auto download on, a queued track starts downloading only if
                                // it is remote and not a live stream.
                                if (autoDownloadEnabled && cacheState == CacheItem.ItemState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri);
                                } else if (cacheState == CacheItem.ItemState.PLAYING || cacheState == CacheItem.ItemState.STREAMING) {
                                    if (!hasPlayingPlaylist || (hasPlayingPlaylist && !isPlayingTrack)) {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.ItemState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while paused; in any other state continue skips the
                            // update and its status stays as it was.
                            if (hasPlayingPlaylist && isPlayingTrack) {
                                AudioCacheService service;
                                CacheItem.ItemState state;
                                if (activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        state = CacheItem.ItemState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        state = CacheItem.ItemState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    service = activity.cacheService;
                                    state = CacheItem.ItemState.PAUSED;
                                } else
                                    continue;
                                service.setItemStatus(trackUri, state);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.cacheService.isCached(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                if (cacheItem.cached) {
                                    boolean hasCachedFile = cacheEnabled && activity.cacheService != null && cacheItem.uri != null && cacheItem.uri.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.uri))).exists();
                                    if (!hasCachedFile) {
                                        activity.cacheService.setItemCached(trackUri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    boolean hasCachedFile = cacheEnabled && activity.cacheService != null && cacheItem.uri != null && cacheItem.uri.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.uri))).exists();
                                    if (hasCachedFile) {
                                        activity.cacheService.setItemCached(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.ItemState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; the whole adapter is redrawn only when a status changed and
            // the task was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onTrackClick(int playlistIndex) {
        // A negative index is ignored; otherwise playTrack selects the track and starts it.
        if (playlistIndex < 0)
            return;
        playTrack(playlistIndex);
        String eventName = getAnalyticsEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int playlistIndex) {
        // An invalid index leaves the menu empty. Each entry's group id names the action and its
        // item id carries the playlist index, which onContextItemSelected reads back: 1 ringtone,
        // 2 notification, 3 alarm, 4 share, 6 track info.
        if (playlist != null && playlist.isValidIndex(playlistIndex)) {
            AudioItem item = playlist.getItem(playlistIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs hasPhone, which treats a missing TelephonyManager as a
            // phone.
            if (ringtoneMenuEnabled && hasPhone())
                menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio456058_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen is reachable depends on parentChecker's check for the
        // "material" theme.
        return parentChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // resultCode is not consulted; canWriteSettings decides, and when access was granted the
        // stored sound request continues to the storage permission check.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    checkRingtonePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int viewId = view.getId();
        int index = -1;
        Intent intent;
        // Hands this activity's playlist to the service, resets trackCounter and starts the play
        // action at the playlist's current index, or 0 without a playlist; with current index 3
        // the intent carries TRACK_INDEX 3.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackCounter = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                index = 0;
                if(playlist != null)
                    index = playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.dev686881.app882918.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventName = getAnalyticsEventName();
                String activityName = getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
            // step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        Intent intent;
        PendingIntent pendingIntent;
        // The item id is the playlist index set when the menu was built; -1 means the item is not
        // one of these track entries and goes to the superclass.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        int group = item.getGroupId();
        // Groups 11 to 19 are also handled here: download with autoplay, download, cancel
        // download, play, pause, stop, reset progress and delete the cached file.
        switch (group) {
            case 1:
                // For the three sound groups the group number doubles as the request code; with
                // write-settings access the flow goes straight to the storage check, otherwise the
                // user is first asked for that access.
                if (!ringtoneMenuEnabled)
                    return true;
                if (canWriteSettings()) {
                    checkRingtonePermission(1, index);
                    return true;
                }
                requestWriteSettingsPermission(1, index);
                return true;
            case 2:
                if (!notificationMenuEnabled)
                    return true;
                if (canWriteSettings()) {
                    checkRingtonePermission(2, index);
                    return true;
                }
                requestWriteSettingsPermission(2, index);
                return true;
            case 3:
                if (!alarmMenuEnabled)
                    return true;
                if (canWriteSettings()) {
                    checkRingtonePermission(3, index);
                    return true;
                }
                requestWriteSettingsPermission(3, index);
                return true;
            case 4:
                // The share text comes from buildNowPlayingText for the chosen item and goes out
                // as a plain text SEND intent; a missing playlist or item shows a toast instead.
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem sharedItem = playlist.getItem(index);
                        if (sharedItem != null) {
                            String message = buildNowPlayingText(sharedItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to,
                                        IconResolver.getLabel(this, iconRes));
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        // Dialog 3 reads pendingTrackInfoItem in onPrepareDialog to start the
                        // loader, so it must be set before showDialog.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    // Only remote tracks that are not live streams can be downloaded; the play
                    // intent wrapped in a PendingIntent lets the download start playback at this
                    // index once it finishes.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // The two PendingIntents take separate request codes from
                        // NotificationIdGenerator.next, so the system does not treat them as the
                        // same PendingIntent.
                        int requestCode = NotificationIdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.mivorio.dev686881.app882918.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev686881.app882918.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            intent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYLIST_ID", currentPlaylist.id);
                        intent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYLIST_MANAGER_PREFIX", Audio456058_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev686881.app882918.extra.TITLE", title);
                        // The load intent lets the service reload the saved playlist file before
                        // playing.
                        Intent loadIntent = Audio456058_PlaylistManager.createLoadIntent(this, "Audio456058_playlist.json");
                        intent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
                        pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        // A null PendingIntent falls through to the error toast; on success break
                        // leads to the common return true after the switch.
                        if (pendingIntent != null) {
                            // With a bound cache service the download is started directly;
                            // otherwise AudioCacheService is started with a DOWNLOAD intent that
                            // carries the uri, the autoplay flag and the play intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev686881.app882918.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.trackType.isLiveStream()) {
                            // A plain download without autoplay, for remote non-live tracks only,
                            // sent directly or through a DOWNLOAD intent.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev686881.app882918.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(index);
                break;
            case 16:
                // Pauses only when the service holds this list and the index is its current track;
                // autoplay is turned off first so the service does not move on by itself. Stop
                // works the same way.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.trackCounter = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.trackCounter = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case 18:
                boolean didReset = false;
                if (audioService != null && playlist != null) {
                    // For the current track of the service's list the position returns to 0 and
                    // the download progress is reset; for any other track only the progress is
                    // reset, which needs the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.trackCounter = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setDownloadProgress(playlist.getUri(index), 0);
                        didReset = true;
                    } else if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.getUri(index), 0);
                        didReset = true;
                    }
                    if (didReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                if(playlist != null) {
                    audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        // Deletes the cached file directly or through a DELETE intent to
                        // AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev686881.app882918.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }


        String eventName = getAnalyticsEventName();
        String activityName = getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio456058_activity_title);

        // The music_controls stub is filled with the controls layout before the buttons are looked
        // up, so the findViewById calls below can find them.
        ViewStub listControlStub = findViewById(R.id.music_controls);
        if (listControlStub != null) {
            listControlStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout instead
            // of taking one from the stub.
            listControlStub.setInflatedId(View.NO_ID);
            View inflated = listControlStub.inflate();
            // If inflation returns null the stub is hidden.
            if (inflated == null)
                listControlStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = findViewById(R.id.recycler);

        // The list is given a LinearLayoutManager here; its adapter is set later by refreshAdapter
        // once a playlist exists.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (iconRes == -1)
            iconRes = IconResolver.getDefaultSourceId(this);

        boolean restoringTrackInfo = false;
        // The restore keys must match those written in onSaveInstanceState; a saved
        // pendingTrackInfoItem counts as an open track info request even when the dialog itself
        // was not showing.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingTrackInfoItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            // A restored status text is shown at once, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        Intent receivedIntent = getIntent();
        if(receivedIntent != null) {
            // The "fromNotification" extra is read without being stored.
            autoPlayTrack = receivedIntent.getIntExtra("AutoPlayTrack", -1);
            receivedIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFromStart = false;
        // When the manager is idle, expandable playlists are loaded from the saved file with a
        // one-day age limit (DateUtils.DAY_IN_MILLIS, 86,400,000 ms), and the result arrives
        // through PlaylistManagerReceiver; other playlists are built right here from the resource
        // arrays.
        if (!Audio456058_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio456058_track_types, R.array.Audio456058_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored track info dialog loads the saved playlist regardless of its age
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // The path and id set here must match those in expandPlaylist, since matches and
                // the saved file rely on them.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio456058/playlist_882918_686881_456058";
                Playlist.Builder loaded = builder.addTracks(this, R.array.Audio456058_track_files, R.array.Audio456058_track_titles, R.array.Audio456058_track_descriptions, R.array.Audio456058_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.playlistMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, restored flags are kept; a fresh start recomputes them,
            // and an expansion in progress shows the refresh spinner.
            if (icicle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio456058_track_types, R.array.Audio456058_track_files);
            if (Audio456058_PlaylistManager.isExpanding(this))
                startRefreshing();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
        // The current rotation is recorded into lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 makes applyTheme take colors from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it; both
        // OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
        switch (id) {
            case 2: // track info
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the loader and removes the dialog, so the next
                        // showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int menuId = R.menu.audio_list_options_menu;

        inflater.inflate(menuId, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item stays only when needRefreshAction is set; a spinner requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshing();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The loader is cancelled so its callback does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled marks items dealt with here. Shuffle entries leave it false, so the superclass also
     * sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.PlaylistMode pm;
        Playlist.RepeatMode rm;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position and player state, then asks the manager to expand the
                // playlist again.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                String eventName = getAnalyticsEventName();
                String activityName = getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                pm = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(pm, null);
                break;
            case R.id.shuffle_mode_off:
                pm = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(pm, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries are handled only with a playlist; otherwise they go to the
                // superclass.
                if (playlist != null) {
                    rm = Playlist.RepeatMode.OFF;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    rm = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    rm = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // The service's now-playing text is used unless it is empty or the no_track
                // string, with the uri appended after a space for remote items; otherwise the
                // local current item is described.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (message.length() > 0)
                                message += " ";
                            message += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With no usable text the message names the source label from iconRes.
                if (message.length() == 0)
                    message = getString(R.string.listening_to,
                            IconResolver.getLabel(this, iconRes));
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are written on every pause.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section of the track info dialog is shown with its value, or has its
                // heading, divider and value hidden when the value is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    valueView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new description text.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }
                    return;
                }
                break;
            // Dialog 3 starts the loader that fits the item. A live stream uses StreamStatusTask
            // unless its uri matches lastBadHtml. An asset is read through an AssetFileDescriptor.
            // Any other item goes through MetadataLoadTask.
            case 3:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // isNewBadHtml is true when the uri is non-null and differs from
                        // lastBadHtml.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            TaskCallback.ItemLoadListener trackInfoCallbacks = new Audio456058ItemLoadListener(this, item);
                            StreamStatusTask statusTask = new StreamStatusTask(trackInfoCallbacks);
                            trackInfoTask = statusTask;
                            statusTask.execute(new String[]{item.uri});
                        } else
                            showTrackInfo(item, StreamStatus.empty());
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback trackInfoCallbacks = new Audio456058TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoCallbacks);
                            trackInfoTask = assetTask;
                            try {
                                String pathName = item.uri;
                                // The asset path is prefixed with the playlist folder when one is
                                // set; folder "audio" and uri "a.mp3" give "audio/a.mp3".
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder))
                                    pathName = playlistFolder + "/" + item.uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathName)});
                            } catch (IOException ex) {
                                // When the asset cannot be opened, the loader state is cleared and
                                // a blank info runnable is posted.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio456058BlankTrackInfo(this, item));
                                }
                            }
                        } else {
                            MetadataLoadTask metadataTask = new MetadataLoadTask(trackInfoCallbacks);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item only a toast runnable is posted.
                    if (handler != null) {
                        handler.post(new Audio456058ToastRunnable(this));
                    }
                }
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistMode pm = getShuffleMode();
                if (pm == Playlist.PlaylistMode.SEQUENTIAL)
                    item = submenu.findItem(R.id.shuffle_mode_off);
                else
                    item = submenu.findItem(R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemID;
                Playlist.RepeatMode rm = getRepeatMode();
                switch (rm) {
                    case OFF:
                        itemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    default:
                        itemID = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(itemID);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from checkRingtonePermission; the sound is set only if the
        // first result was granted, and the pending request is cleared after every result,
        // including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the manager status chooses the next step: EXPANDED runs the
        // expansion again, SAVED loads the file with the one-day age limit.
        if (playlistExpandable) {
            AdHelper.resetAdTimer();
            PlaylistStatus status =
                    Audio456058_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The dialog scroll position is captured only while track info is showing; otherwise the
        // last stored value is not written.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action with PLAYER_TYPE 0; the connection is completed in
        // playbackConnection.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev686881.app882918.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver listens for its actions on the local broadcast manager only.
        IntentFilter filter;
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev686881.app882918.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev686881.app882918.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev686881.app882918.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev686881.app882918.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev686881.app882918.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev686881.app882918.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev686881.app882918.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev686881.app882918.Audio456058.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev686881.app882918.Audio456058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev686881.app882918.Audio456058.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev686881.app882918.Audio456058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev686881.app882918.Audio456058.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Before the service connects this shows the idle state; onServiceConnected calls it again
        // with the service.
        bindPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio456058_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when either flag is set also covers a bind that has not completed yet.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped, so setTrackTitle and bindPlayerState look them up again
        // later.
        trackTitle = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int defaultIconColor) {
        // -1 keeps the previous bar color; the theme is applied again with the toolbar's icon
        // color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(this.toolbarColor);
        }
        applyTheme(defaultIconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The index is set on the playlist before the item is looked up, and the track starts only
     * when the adapter returns an item and the service is bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null)
            item = adapter.getItem(trackIndex);
        if(item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackCounter = 0;
                // Autoplay is turned off and trackCounter reset before the play action is sent.
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev686881.app882918.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitle = null;
                // If the service was not bound yet, this binds with the play intent; otherwise the
                // UI is refreshed from the service at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else
                    bindPlayerState();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds a list matching this playlist, whether or not it is playing.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when no row is fully visible;
            // refreshAdapter scrolls back to it.
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItem == -1)
                topItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor ed;
            if (prefs != null) {
                ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", topItem);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonAction,
                                   DialogInterface.OnCancelListener cancelAction) {
        // The same listener serves OK and Cancel and tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonAction)
                .setNegativeButton(android.R.string.cancel, buttonAction)
                .setOnCancelListener(cancelAction)
                .create()
                .show();
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev686881.app882918.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.STATE");
                intent.getIntExtra("com.mivorio.dev686881.app882918.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws if it is
                // missing or unknown.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        bindPlayerState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the active track's state is shown.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev686881.app882918.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev686881.app882918.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeCurrent(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev686881.app882918.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while the service is stopped and the title is
                // not no_track, the text is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev686881.app882918.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev686881.app882918.broadcast.ERROR".equals(action)) {
                // A service error replaces the title when it carries a message.
                String errorMessage = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev686881.app882918.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev686881.app882918.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev686881.app882918.Audio456058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: false without a service or when the
                // service holds another non-null list, and true when the service holds no list at
                // all.
                boolean isPlayingPlaylist = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null
                                && !audioService.getPlaylist().matches(playlist)))
                    isPlayingPlaylist = false;
                // The stored modes are copied onto the new list so the loaded file does not change
                // the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newList = Audio456058_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back at once; an expanded one is not, since the
                    // expansion request asked the manager to save afterwards.
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackCounter = 0;
                    }
                    bindPlayerState();
                    // A paused service on this list restarts the time blinking.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev686881.app882918.Audio456058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist.
                expandPlaylist();
            } else if ("com.mivorio.dev686881.app882918.Audio456058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null
                                && !audioService.getPlaylist().matches(playlist)))
                    isPlayingPlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newList = Audio456058_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackCounter = 0;
                    }
                }
                stopRefreshing();
            } else if ("com.mivorio.dev686881.app882918.Audio456058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev686881.app882918.Audio456058.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status string does not name a PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }

        /**
         * Gives the new list to the service while keeping the service's current track selected;
         * the comparison uses the playlist field, which callers have already set to list.
         */
        private void applyLoadedPlaylist(Playlist list) {
            if (audioService != null && list != null) {
                Playlist oldList = audioService.getPlaylist();
                if (oldList != null) {
                    Playlist.sync();
                    // When the service's list matches the new one but differs, the selection is
                    // carried over; a list that does not match leaves the service untouched.
                    if (!oldList.isEqualTo(playlist)) {
                        if (!oldList.matches(list))
                            return;
                        int selectedIndex = oldList.getCurrentIndex();
                        // The old index is kept only if it still points to the service's current
                        // item; otherwise the item is found in the new list by identity, then by
                        // uri, and -1 leaves the selection unchanged.
                        if (selectedIndex == -1 || !AudioItem.sameTrack(oldList.getItem(selectedIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                selectedIndex = list.indexOf(currentItem);
                                if (selectedIndex == -1)
                                    selectedIndex = list.indexOfUri(currentItem.uri);
                            } else
                                selectedIndex = -1;
                        }
                        if (list.isValidIndex(selectedIndex))
                            list.setCurrentIndex(selectedIndex);
                    }
                    list.playerState = audioService.getState();
                }
                audioService.setPlaylist(list);
                audioService.trackCounter = 0;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode mode = null;
        // The stored name defaults to OFF; valueOf throws on an unknown name, and the fallbacks
        // apply only when the preferences are missing.
        if (preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.PlaylistMode mode = null;
        // Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
        if (preferences != null)
            mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.playlistMode;
            else if (audioService != null)
                mode = audioService.getPlaylistMode();
            else
                mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    private SharedPreferences getModePreferences() {
        // A named file rather than getPreferences, so the modes do not depend on this activity's
        // class name.
        return getSharedPreferences("com.mivorio.dev686881.app882918.AudioActivity", MODE_PRIVATE);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev686881.app882918.Audio456058.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio456058_PlaylistManager.class);
        // The manager is given a list with only path, source, modes and id set, then expands it
        // from the resource arrays and saves the result; PLAYLIST_EXPANDED or ERROR ends the
        // spinner.
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.path = "Audio456058/playlist_882918_686881_456058";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio456058_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456058_track_files);
        intent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456058_track_titles);
        intent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456058_track_descriptions);
        intent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456058_track_types);
        intent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.FILENAME", "Audio456058_playlist.json");
        intent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev686881.app882918.Audio456058.PlaylistManager.action.SAVE", null,
                this, Audio456058_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.FILENAME", "Audio456058_playlist.json");
        // The manager saves its current playlist, so it must be set before the service starts.
        Audio456058_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMilis) {
        Intent intent = new Intent("com.mivorio.dev686881.app882918.Audio456058.PlaylistManager.action.LOAD", null,
                this, Audio456058_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.FILENAME", "Audio456058_playlist.json");
        // onCreate passes 0 while restoring track info and one day otherwise.
        intent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilis);
        startService(intent);
    }

    void refreshAdapter() {
        if (recyclerView == null)
            return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int layoutId = R.layout.audio_list_row_audio456058;
        // The first call creates the adapter; later calls only give it the new playlist.
        if (adapter == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, layoutId));
        else {
            adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((AudioListAdapter) adapter).setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int topItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topItem);
        }

        if (playlist != null && audioService != null) {
            // An explicit track index starts only when the service is stopped or paused on another
            // list, and is cleared either way; with index 2 and a stopped service, track 2 plays
            // and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without an autoplay request nothing more is done.
                if (!autoPlayFromStart)
                    return;
                boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingPlaylist))
                    playTrack(0);
            }
            autoPlayFromStart = false;
        }
    }

    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    void stopTitleBlink() {
        // Stopping only takes effect once timeCurrent is known, and the text is then left visible.
        if (titleBlinker != null && timeCurrent != null) {
            titleBlinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    void startRefreshing() {
        boolean shouldSetStartProgress = true;
        // With the refresh item present a spinner replaces its icon; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            shouldSetStartProgress = false;
        }
        startProgressWhenReady = shouldSetStartProgress;
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * This may be called from a loader callback. The task references are cleared at once, and the
     * dialog work is posted to the handler. Info that is null, or the same object as
     * StreamStatus.empty(), falls back to the item title with empty stream text.
     */
    void showTrackInfo(AudioItem item, StreamStatus trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            final AudioItem theItem = item;
            final StreamStatus info = trackInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (info != null && info != StreamStatus.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title goes two lines below the item title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? theItem.title + lineSep + lineSep + info.getSongTitle() : theItem.title;
                        // This gives five lines: status (online unless status is 0), current
                        // and unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSep +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSep +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSep +
                                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = theItem.title;
                        trackInfoShoutcast = "";
                    }
                    // The other fields are reset so values from an earlier track do not show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = theItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(theItem.uri);
                }
            });
        }
    }

    private void setTrackTitle(String trackTitleText) {
        // statusText is updated even when the view is missing, so the text can be restored later.
        statusText = trackTitleText;
        if (trackTitle == null) {
            trackTitle = findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(trackTitleText);
        }
    }
    private void setTimeCurrent(String timeCurrentText) {
        if (timeCurrent == null) {
            timeCurrent = findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeCurrentText);
        }
    }
    private void setTimeTotal(String timeTotalText) {
        if (timeTotal == null) {
            timeTotal = findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(timeTotalText);
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef provides the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = ((AudioService) binder.serviceRef.get());
            serviceBound = true;

            bindPlayerState();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist oldList = audioService.getPlaylist();
                if (oldList != null && oldList.size() != 0) {
                    // If the service already holds a matching list, this activity adopts it so
                    // both share one object and its current index; an empty or missing service
                    // list is replaced by ours.
                    if (playlist.matches(oldList)) {
                        playlist = oldList;
                        audioService.trackCounter = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(oldList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackCounter = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track index wins over playing from the start. Both requests are
                // consumed here so that refreshAdapter does not repeat them. As there, the track
                // starts only when the service is stopped, or paused on another list.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFromStart = false;
                } else if (autoPlayFromStart) {
                    playTrack(0);
                    autoPlayFromStart = false;
                }
            }
            // The indicators are set from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = ((AudioCacheService) binder.serviceRef.get());
            cacheBound = true;

            // Switches to the shared cache file and merges in this activity's own cache file.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio456058_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    private void bindPlayerState() {
        // The seek bar is looked up on every call since onStop drops it; without it nothing is
        // updated.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The bar's range is the track duration, and position and total time fall back to
                // 0:00 when the service returns -1.
                seekBar.setMax(audioService.getDuration());
                if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int seekPos = audioService.getCurrentPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setTimeCurrent(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                seekPos = audioService.getDuration();
                if (seekPos != -1) {
                    setTimeTotal(TimeFormatter.format(seekPos));
                } else {
                    setTimeTotal("0:00");
                }
                // The progress loop starts only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; setProgress calls from code report fromUser false, so
                    // they do not loop back into the service.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Without the service holding this list the controls show an idle, disabled state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 (M) write access is always reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(Audio456058.this);
        return canWrite;
    }

    private boolean hasPhone() {
        boolean hasPhone = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone.
        hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * The request is stored first so the dialog listeners and onRequestPermissionsResult can
     * finish it. requestCode (1, 2 or 3) doubles as the permission request code, so the result lands
     * in the matching case. When storage access is already granted, the sound is set at once and
     * the pending request is cleared.
     */
    private void checkRingtonePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        boolean hasPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio456058.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio456058.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package with request 50; onActivityResult
     * continues the stored request when the user returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev686881.app882918"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton;
        boolean showPlayButton;
        // Pause shows only while playing this playlist; in every other case play shows, so exactly
        // one of the two buttons is visible.
        if (playing && isPlayingThisPlaylist()) {
            showPauseButton = true;
            showPlayButton = false;
        } else {
            showPlayButton = true;
            showPauseButton = false;
        }
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPlayButton) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE only changes the tint to themeColor; the other modes reset the icon and use
            // tintColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK switches to the single-repeat icon; ONE_TRACK and ALL_TRACKS use
            // themeColor, OFF uses tintColor.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages are skipped.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {
        if (playlist != null) {
            // Shuffling the local list happens only when switching to SHUFFLE; SEQUENTIAL just
            // records the mode.
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist oldList = null;
        if (audioService != null)
            oldList = audioService.getPlaylist();
        if (oldList != null) {
            oldList.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's list is shuffled only if its order does not already match the
                // local list.
                if (playlist == null || !oldList.hasSameOrder(playlist))
                    oldList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // The mode is stored so getShuffleMode returns it on the next read.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service and the local list, then to preferences.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void setRingtone(int position, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and a phone for ringtones; only then is SetRingtoneService started with the item, folder
        // and type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null)
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            else {
                AudioItem item = null;
                boolean hasPlaylistItem = playlist.isValidIndex(position);
                if (hasPlaylistItem)
                    item = playlist.getItem(position);
                if (item == null)
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                else {
                    if (item.trackType.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev686881.app882918.SetRingtoneService.AUDIO_ITEM", item);
                        String folder = playlist.folder;
                        intent.putExtra("com.mivorio.dev686881.app882918.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("com.mivorio.dev686881.app882918.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = null;
        int resId = -1;
        // Maps the three RingtoneManager types to display names; any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        typeName = getString(resId);
        return typeName;
    }

    private void applyTheme(int iconColor) {
        // -1 takes the primary color of the toolbar theme; tintColor then comes from its secondary
        // color with themeColor as fallback. Controls and texts use themeColor, the shuffle and
        // repeat indicators tintColor.
        if (iconColor == -1) {
            int toolbarThemeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainThemeAttributes(this, toolbarThemeId));
            }
        } else {
            themeColor = iconColor;
        }
        tintColor = themeColor;
        int toolbarThemeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeAttributes(this, toolbarThemeId), themeColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        String message = "";
        // With title "Song", artist "Band", no album and year "1999", this builds "Song (Band,
        // 1999)"; a remote item then gets a space and its uri appended.
        if (item != null && item.title != null && item.title.length() > 0) {
            String artistText = item.artist;
            String albumText = item.album;
            String yearText = item.year;
            boolean canArtist = artistText != null && artistText.length() > 0;
            boolean canAlbum = albumText != null && albumText.length() > 0;
            boolean canYear = yearText != null && yearText.length() > 0;
            message = item.title;
            if (canArtist || canAlbum || canYear) {
                message += " (";
                boolean closeParen = true;
                if (canArtist) {
                    message += artistText;
                    if (canAlbum)
                        message += ", " + albumText;
                    if (canYear)
                        message += ", " + yearText;
                } else if (canAlbum) {
                    message += albumText;
                    if (canYear)
                        message += ", " + yearText;
                } else if (canYear) {
                    message += yearText;
                } else
                    closeParen = false;
                if (closeParen)
                    message += ")";
            }
            if (item.isRemote())
                message = (message.length() > 0 ? message + " " : message) + item.uri;
        } else if (item != null && item.uri != null && item.uri.length() > 0)
            message = item.uri;
        message = getString(R.string.listening_to, message);
        return message;
    }

}
