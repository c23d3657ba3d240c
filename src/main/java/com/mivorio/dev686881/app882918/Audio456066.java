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
 * saved through Audio456066_PlaylistManager; any other is built straight from its resource arrays.
 */
public class Audio456066 extends MivorioActivity
        implements AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {

    private static final String PLAYLIST_FILENAME = "Audio456066_playlist.json";
    // The manager's actions and broadcasts are named under its prefix; its extras under this one.
    private static final String MANAGER = Audio456066_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.mivorio.dev686881.app882918.PlaylistManager.extra.";

    /** Takes the manager's playlist once loaded or expanded; one it could not load is expanded. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist = Audio456066_PlaylistManager.getCurrentPlaylist();
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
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

    // What dialog 2 shows: the title, artist, album, year (infoYear), stream status
    // (infoStreamStatus) and, in the description part, the track's uri (infoUrl).
    View trackInfoView;
    boolean showingTrackInfo;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoStreamStatus;
    String infoUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio456066_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        playlistExpandable = Playlist.isExpandable(this, R.array.Audio456066_track_types, R.array.Audio456066_track_files);
        if (playlistExpandable) {
            // While the manager loads or expands, its broadcast delivers the playlist.
            if (!Audio456066_PlaylistManager.isLoadingOrExpanding(this))
                loadPlaylist();
        } else {
            playlist = newPlaylistBuilder().addTracks(this, R.array.Audio456066_track_files, R.array.Audio456066_track_titles,
                    R.array.Audio456066_track_descriptions, R.array.Audio456066_track_types).build();
            refreshAdapter();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
    }

    /** Leaving saves an expandable playlist through the manager, which restarts its one-day age. */
    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (playlistExpandable && playlist != null && !Audio456066_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
    }

    @Override
    protected void onDestroy() {
        cancelTrackInfoRequest();
        super.onDestroy();
    }

    private Playlist.Builder newPlaylistBuilder() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio456066/playlist_882918_686881_456066";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.id = getClass().getName();
        return builder;
    }

    /** Saved playlists expire after one day. */
    private void loadPlaylist() {
        Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio456066_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        startService(intent);
    }

    /** The manager expands an empty playlist from the four resource arrays, then saves it. */
    private void expandPlaylist() {
        Audio456066_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audio456066_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio456066_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio456066_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio456066_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio456066_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void savePlaylist() {
        Audio456066_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(MANAGER + "action.SAVE", null, this, Audio456066_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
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
                        cancelTrackInfoRequest();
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
            updateTrackInfo();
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
            handler.post(new AudioTrackInfoFailure(this));
        } else if (item.trackType.isLiveStream()) {
            // A stream whose uri equals lastBadHtml is not asked again.
            if (item.uri.equals(lastBadHtml)) {
                handler.post(new AudioTrackInfoUpdater(this, item));
            } else {
                StreamStatusTask task = new StreamStatusTask(new AudioRequestListener(this, item));
                pendingTask = task;
                task.execute(item.uri);
            }
        } else if (item.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(new AudioTrackInfoCallback(this, item));
            try {
                String folder = playlist.folder;
                task.execute(getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri));
                pendingTask = task;
            } catch (IOException e) {
                // An asset that can't be opened: the lookup fails.
                pendingItem = null;
                handler.post(new AudioTrackInfoFailure(this));
            }
        } else {
            MetadataLoadTask task = new MetadataLoadTask(new AudioTrackInfoCallback(this, item));
            pendingTask = task;
            task.execute(item.uri);
        }
    }

    /** Ends the lookup: a running one is cancelled, and nothing is pending. */
    void cancelTrackInfoRequest() {
        if (pendingTask != null)
            pendingTask.cancel(true);
        pendingTask = null;
        pendingItem = null;
    }

    /** A new track's information is shown from its top. */
    void refreshTrackInfoDialog() {
        if (trackInfoView != null)
            trackInfoView.scrollTo(0, 0);
    }

    /** Puts the fields into dialog 2's views, hiding each part that has no text. */
    void updateTrackInfo() {
        if (trackInfoView == null)
            return;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(infoTitle);
        showPart(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showPart(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        showPart(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
        showPart(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoStreamStatus);
        showPart(R.id.description_heading, R.id.description_line, R.id.description_text, infoUrl);
    }

    private void showPart(int headingId, int lineId, int textId, String text) {
        int visibility = text == null || text.length() == 0 ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Shows a stream's status in dialog 2: the song playing under the title, and the listener
     * figures. A stream without status (its lookup failed) shows its title and uri only.
     */
    void showTrackInfo(AudioItem item, StreamStatus trackInfo) {
        if (trackInfo == null) {
            new AudioTrackInfoUpdater(this, item).run();
            return;
        }
        removeDialog(3);
        cancelTrackInfoRequest();
        refreshTrackInfoDialog();
        String lineDelim = System.getProperty("line.separator");
        String song = trackInfo.getSongTitle();
        infoTitle = song.length() > 0 ? item.title + lineDelim + lineDelim + song : item.title;
        infoStreamStatus = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineDelim + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                + lineDelim + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                + lineDelim + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                + lineDelim + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoUrl = item.uri;
        updateTrackInfo();
        showingTrackInfo = true;
        showDialog(2);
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
        return getString(R.string.Audio456066_activity_title);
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
