package com.mivorio.dev686881.app882918;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A playlist screen: it lists its playlist, and its track menu shows a track's information
 * (dialog 3 while the lookup runs, then dialog 2). An expandable playlist is loaded, expanded and
 * saved through Audio456062_PlaylistManager; any other is built straight from its resource arrays.
 */
public class Audio456062 extends MivorioActivity
        implements AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {

    private static final String PLAYLIST_FILENAME = "Audio456062_playlist.json";

    /** Takes the manager's playlist once loaded or expanded; one it could not load is expanded. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist = Audio456062_PlaylistManager.getCurrentPlaylist();
            if (Audio456062_PlaylistManager.PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (newPlaylist != null) {
                playlist = newPlaylist;
                refreshAdapter();
            }
        }
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecyclerView recyclerView;
    private boolean playlistExpandable;
    Playlist playlist;

    // The track info lookup in progress, and the track it is for.
    TrackInfoLoader<?, ?> pendingTask;
    AudioItem pendingItem;
    // Kept from the last stream status lookup the server answered with an error page.
    String lastBadHtml;

    // What dialog 2 shows: the title, artist, album, year (genre), stream status (notes) and the
    // track's description (itemDescription).
    View trackInfoView;
    boolean showingTrackInfo;
    String itemTitle;
    String artist;
    String album;
    String genre;
    String notes;
    String itemDescription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio456062_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        playlistExpandable = Playlist.isExpandable(this, R.array.Audio456062_track_types, R.array.Audio456062_track_files);
        if (playlistExpandable) {
            // While the manager loads or expands, its broadcast delivers the playlist.
            if (!Audio456062_PlaylistManager.isLoadingOrExpanding(this))
                loadPlaylist();
        } else {
            playlist = newPlaylistBuilder().addTracks(this, R.array.Audio456062_track_files, R.array.Audio456062_track_titles,
                    R.array.Audio456062_track_descriptions, R.array.Audio456062_track_types).build();
            refreshAdapter();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(Audio456062_PlaylistManager.PLAYLIST_LOADED);
        filter.addAction(Audio456062_PlaylistManager.PLAYLIST_NOT_LOADED);
        filter.addAction(Audio456062_PlaylistManager.PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
    }

    /** Leaving saves an expandable playlist through the manager, which restarts its one-day age. */
    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (playlistExpandable && playlist != null && !Audio456062_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null)
            pendingTask.cancel(true);
        clearPendingLookup(this);
        super.onDestroy();
    }

    private Playlist.Builder newPlaylistBuilder() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio456062/playlist_882918_686881_456062";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.id = getClass().getName();
        return builder;
    }

    /** Saved playlists expire after one day. */
    private void loadPlaylist() {
        Intent intent = new Intent(Audio456062_PlaylistManager.ACTION_LOAD, null, this, Audio456062_PlaylistManager.class);
        intent.putExtra(Audio456062_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audio456062_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        startService(intent);
    }

    /** The manager expands an empty playlist from the four resource arrays, then saves it. */
    private void expandPlaylist() {
        Audio456062_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(Audio456062_PlaylistManager.ACTION_EXPAND, null, this, Audio456062_PlaylistManager.class);
        intent.putExtra(Audio456062_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio456062_track_files);
        intent.putExtra(Audio456062_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio456062_track_titles);
        intent.putExtra(Audio456062_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio456062_track_descriptions);
        intent.putExtra(Audio456062_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio456062_track_types);
        intent.putExtra(Audio456062_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audio456062_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void savePlaylist() {
        Audio456062_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(Audio456062_PlaylistManager.ACTION_SAVE, null, this, Audio456062_PlaylistManager.class);
        intent.putExtra(Audio456062_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        startService(intent);
    }

    private void refreshAdapter() {
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio456030));
        else
            adapter.setPlaylist(playlist);
    }

    /** This screen doesn't play tracks; a track's actions are in its menu. */
    @Override
    public void onTrackClick(int trackIndex) {
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is Track info; the item id carries the track index.
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (menuItem.getGroupId() != 6 || item == null)
            return super.onContextItemSelected(menuItem);
        pendingItem = item;
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null)
                            pendingTask.cancel(true);
                        clearPendingLookup(Audio456062.this);
                        removeDialog(3);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo) {
            prepareTrackInfoFields(this);
        } else if (id == 3) {
            lookUpTrackInfo();
        }
    }

    /**
     * Starts the lookup of pendingItem's information: a stream's status from its server, or a
     * file's or asset's metadata. The dialogs are changed from posted tasks, after dialog 3 shows.
     */
    private void lookUpTrackInfo() {
        final AudioItem item = pendingItem;
        if (item == null) {
            // A dialog 3 restored without its lookup.
            handler.post(new TrackInfoErrorTask(this));
        } else if (item.trackType.isLiveStream()) {
            // A stream whose uri equals lastBadHtml is not asked again.
            if (item.uri.equals(lastBadHtml)) {
                handler.post(new ShowTrackInfoTask(this, item));
            } else {
                StreamStatusTask task = new StreamStatusTask(new TrackInfoLoadListener(this, item));
                pendingTask = task;
                task.execute(item.uri);
            }
        } else if (item.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoReadyCallback(this, item));
            try {
                String folder = playlist.folder;
                task.execute(getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri));
                pendingTask = task;
            } catch (IOException e) {
                // An asset that can't be opened: the lookup fails.
                clearPendingLookup(this);
                handler.post(new TrackInfoErrorTask(this));
            }
        } else {
            MetadataLoadTask task = new MetadataLoadTask(new TrackInfoReadyCallback(this, item));
            pendingTask = task;
            task.execute(item.uri);
        }
    }

    /** The lookup is over: nothing is pending. */
    static void clearPendingLookup(Audio456062 owner) {
        owner.pendingTask = null;
        owner.pendingItem = null;
    }

    /** A new track's information is shown from its top. */
    static void refreshTrackInfoDisplay(Audio456062 owner) {
        if (owner.trackInfoView != null)
            owner.trackInfoView.scrollTo(0, 0);
    }

    /** Puts the fields into dialog 2's views, hiding each part that has no text. */
    static void prepareTrackInfoFields(Audio456062 owner) {
        View view = owner.trackInfoView;
        if (view == null)
            return;
        ((TextView) view.findViewById(R.id.title_text)).setText(owner.itemTitle);
        showPart(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, owner.artist);
        showPart(view, R.id.album_heading, R.id.album_line, R.id.album_text, owner.album);
        ((TextView) view.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
        showPart(view, R.id.year_heading, R.id.year_line, R.id.year_text, owner.genre);
        showPart(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, owner.notes);
        showPart(view, R.id.description_heading, R.id.description_line, R.id.description_text, owner.itemDescription);
    }

    private static void showPart(View view, int headingId, int lineId, int textId, String text) {
        int visibility = text == null || text.length() == 0 ? View.GONE : View.VISIBLE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = view.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Shows a stream's status in dialog 2: the song playing under the title, and the listener
     * figures. A stream without status (its lookup failed) shows its title and description only.
     */
    static void showTrackInfo(Audio456062 owner, AudioItem item, StreamStatus trackInfo) {
        if (trackInfo == null) {
            new ShowTrackInfoTask(owner, item).run();
            return;
        }
        owner.removeDialog(3);
        clearPendingLookup(owner);
        refreshTrackInfoDisplay(owner);
        String lineDelim = System.getProperty("line.separator");
        String song = trackInfo.getSongTitle();
        owner.itemTitle = song.length() > 0 ? item.title + lineDelim + lineDelim + song : item.title;
        owner.notes = owner.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineDelim + owner.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                + lineDelim + owner.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                + lineDelim + owner.getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                + lineDelim + owner.getString(R.string.metadata_bitrate, trackInfo.bitrate);
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.itemDescription = item.description;
        prepareTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio456062_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /** The toolbar keeps its theme's colours; this screen has no player bar to colour. */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
    }
}
