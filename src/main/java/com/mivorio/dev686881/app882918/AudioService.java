/*
 * Plays one track at a time with a fresh MediaPlayer per track, driven by the action strings
 * onStartCommand receives. A play request for a list it does not hold is parked and fires the
 * list's load intent; the static playlist hooks post the loaded list to the main thread, where the
 * parked track is played. playTrack broadcasts the track change and now-playing text, sets
 * Preparing and prepares asynchronously; onPrepared starts playback, and completion asks the
 * playlist for the next track or stops. Each state change is broadcast, copied into the playlist,
 * and starts or stops the once-a-second position broadcasts.
 */
package com.mivorio.dev686881.app882918;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the items of the playlist a screen hands it with MediaPlayer, from a bundled asset under
 * the playlist's folder, a file or a remote URL. Screens bind to it, send it the play, pause, stop,
 * previous and next actions, and follow it through its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from playTrack until onPrepared; Stopped is both the starting state and the
     * one stop sets.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Tracks started since a screen last reset it to 0. */
    public int trackCounter;

    /** The running service, which the static playlist hooks reach; null when there is none. */
    private static AudioService instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; position, duration, seek and
     * hasTrack check it because those MediaPlayer calls belong to a prepared player.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Taken from each start command's PLAYER_TYPE extra, keeping the previous value when the extra
     * is absent, and sent with every STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * A download-and-play request for a playlist the service did not hold: the track is played
     * when a list with pendingPlaylistId arrives through a playlist hook, while autoPlay is still
     * on.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;

    /**
     * Reposts itself every 1000 ms; only setState posts it, after removing any pending one, so at
     * most one chain of ticks runs.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            Intent intent = newBroadcast("com.mivorio.dev686881.app882918.broadcast.POSITION_CHANGED");
            intent.putExtra("com.mivorio.dev686881.app882918.extra.SEEK_POSITION", getCurrentPosition());
            broadcastManager.sendBroadcast(intent);
            handler.postDelayed(this, 1000);
        }
    };

    /** Called by the playlist managers on their worker thread when a playlist has been loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /** Called by the playlist managers on their worker thread with the list they have expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    private static void deliverPlaylist(final Playlist playlist) {
        // The hooks run on worker threads, so the check and hand-over are posted to the main
        // thread; instance is read when the post runs, not when it is made.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Service, autoPlay, matching id and a valid pending index must all hold;
                // otherwise the list is ignored and the request stays parked.
                if (service != null && playlist != null && service.autoPlay && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId) && playlist.isValidIndex(service.pendingIndex)) {
                    // Cleared before playing, so when the same list is delivered again, loaded and
                    // then expanded, the second delivery finds autoPlay off and does nothing.
                    service.pendingPlaylistId = null;
                    service.autoPlay = false;
                    service.setPlaylist(playlist);
                    service.playTrack(service.pendingIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published for the static hooks; onDestroy clears it only while it still points at this
        // service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacks(positionTicker);
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent or one with no action does nothing; START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        if (action == null) return START_NOT_STICKY;
        playerType = intent.getIntExtra("com.mivorio.dev686881.app882918.extra.PLAYER_TYPE", playerType);

        if (action.equals(getPlayAction())) {
            play(intent);
        } else if (action.equals(getPauseAction())) {
            // Pause is ignored unless Playing, so a pause sent while Preparing does not stop the
            // track from starting in onPrepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPreviousAction())) {
            if (playlist != null) {
                // At the first track under repeat OFF the index stays, so that track starts again.
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (action.equals(getNextAction())) {
            // With no list, or when next returns false, the service stops instead of replaying.
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) playTrack(playlist.getCurrentIndex());
            else stop();
        }
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra("com.mivorio.dev686881.app882918.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.PLAYLIST_ID");
        // A first or different list: the request is parked in pendingPlaylistId and pendingIndex
        // until deliverPlaylist receives that list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The list is loaded by its manager, which hands it over through onPlaylistLoaded.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            autoPlay = true;
            // With no load intent, autoPlay stays on, so the track still plays if the list arrives
            // from another load; a cancelled intent turns autoPlay off.
            PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev686881.app882918.extra.PLAYLIST_LOAD_INTENT");
            try {
                if (loadIntent != null) loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoPlay = false;
            }
            return;
        }
        if (playlist == null) return;
        // Example: with no TRACK_INDEX (-1) and a valid current index 4, track 4 plays; if the
        // current index is not valid either, track 0.
        if (!playlist.isValidIndex(index)) index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        // Resuming needs a pause on the same uri, title and type; anything else, including play
        // while already Playing, restarts through playTrack.
        if (state == PlaybackState.Paused && AudioItem.sameTrack(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // When the index has no item, nothing changes and the running player is left alone.
        if (item == null) return;
        // Releasing first sets prepared to false, so position and duration read -1 until the new
        // player is prepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        trackCounter++;
        broadcastManager.sendBroadcast(newBroadcast("com.mivorio.dev686881.app882918.broadcast.TRACK_CHANGED"));
        // Falls back to the uri when the title is null or empty; fail puts this text into its
        // error message.
        nowPlayingText = !TextUtils.isEmpty(item.title) ? item.title : item.uri;
        Intent text = newBroadcast("com.mivorio.dev686881.app882918.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.mivorio.dev686881.app882918.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(text);
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with an empty folder
                // the uri is opened as it is.
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    // Offset and length pick this asset's bytes out of the descriptor, which can
                    // cover more than the asset.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // onPrepared or onError follows; exceptions from setting the source or preparing go to
            // fail, which broadcasts ERROR and stops.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the playlist's repeat mode decides: the same track, the next, or a stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) playTrack(playlist.getCurrentIndex());
        else stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and advance the list.
        return true;
    }

    private void fail() {
        Intent intent = newBroadcast("com.mivorio.dev686881.app882918.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev686881.app882918.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, nowPlayingText));
        broadcastManager.sendBroadcast(intent);
        stop();
    }

    private void stop() {
        releasePlayer();
        // A second stop sends no STATE_CHANGED, as the state is already Stopped.
        if (state != PlaybackState.Stopped) setState(PlaybackState.Stopped);
        // Every stop, including a failed track and the end of the list, asks the service to end;
        // screens still bound keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) player.release();
        player = null;
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // This copy is what AudioListAdapter reads to colour the current row.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = newBroadcast("com.mivorio.dev686881.app882918.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev686881.app882918.extra.STATE", newState.name());
        intent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
        // Removed on every change, so Preparing, Paused and Stopped send no position broadcasts.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) handler.post(positionTicker);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands a list over without starting it; the list that is let go no longer shows a state. */
    public void setPlaylist(Playlist playlist) {
        // Only a different list object is marked Stopped; handing over the same list keeps its
        // state, and the new list takes the service's state at once.
        if (this.playlist != null && this.playlist != playlist) this.playlist.playerState = PlaybackState.Stopped;
        this.playlist = playlist;
        if (playlist != null) playlist.playerState = state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return prepared;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        // With no list, SEQUENTIAL and repeat OFF are reported, and setRepeatMode does nothing.
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public void seekTo(int ms) {
        if (prepared) player.seekTo(ms);
    }

    public String getPlayAction() {
        return "com.mivorio.dev686881.app882918.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev686881.app882918.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev686881.app882918.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev686881.app882918.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.mivorio.dev686881.app882918.audio.action.NEXT";
    }
}
