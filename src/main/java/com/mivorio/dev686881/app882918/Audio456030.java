/*
 * Runs a screen that lists a fixed set of audio tracks above a player bar, and drives a bound
 * playback service plus a cache service for downloads. onCreate either builds the playlist
 * straight from resource arrays or asks a playlist manager service to load or expand it; that
 * service answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds the
 * playback service and registers the receivers, and onStop saves, unbinds and unregisters them, so
 * the binding follows the visible lifetime. The activity's playlist and the service's playlist are
 * kept in step by syncServicePlaylist and onServiceConnected, while shuffle and repeat choices
 * persist in a preferences file and are copied onto both. Track rows and their context menus lead
 * to playback, sharing, downloads and setting a track as ringtone, notification or alarm sound
 * through a two-step permission flow.
 */
package com.mivorio.dev686881.app882918;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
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
 * Handles clicks on the player bar buttons itself and passes itself to AudioListAdapter as the row
 * click and row menu listener, so taps on list rows arrive in onTrackClick and onCreateTrackMenu
 * below.
 */
public class Audio456030 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener
{
  /**
   * Receives the playback service's broadcasts on the local broadcast manager while the activity
   * is started. Every action is dropped unless the service's playlist matches this activity's, so
   * playback of some other list does not move this screen's seek bar, title or buttons.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction() ;

      if(!isPlayingThisPlaylist())
        return ;

      if("com.mivorio.dev686881.app882918.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.STATE") ;
        intent.getIntExtra("com.mivorio.dev686881.app882918.extra.PLAYER_TYPE", 0) ;

        // Enum valueOf throws IllegalArgumentException when the extra is not a PlaybackState name
        // and NullPointerException when it is missing, so the service must send one of the names.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName) ;

        switch(state)
        {
          // A track is being prepared and has no position yet, so the bar and clock are reset to
          // zero, and the pause button is shown so the user can interrupt.
          case Preparing:
          {
            if(audioService != null)
              setTrackTitle(audioService.getNowPlayingText()) ;
            updatePlayPauseButtons(true) ;
            stopTextBlink() ;
            if(seekBar != null)
              seekBar.setProgress(0) ;
            setCurrentTime("0:00") ;
            break ;
          }
          case Stopped:
          {
            // onStop clears seekBar, so a broadcast arriving after a restart may find it null and
            // must look it up again.
            if(seekBar == null)
              seekBar = findViewById(R.id.seekbar) ;
            if(seekBar != null)
              seekBar.setProgress(0) ;
            setCurrentTime("0:00") ;
            updatePlayPauseButtons(false) ;
            stopTextBlink() ;
            // The title is blanked unless it already shows the no-track text, which is left
            // untouched. The NOW_PLAYING_TEXT_CHANGED branch applies the same rule while the
            // service is stopped.
            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("") ;
            }

            break ;
          }
          // updatePlaybackUi re-reads duration and position from the service and, because the
          // service now reports playing, schedules progressRunnable to advance the bar once a
          // second.
          case Playing:
          {
            updatePlaybackUi() ;
            updatePlayPauseButtons(true) ;
            stopTextBlink() ;
            break ;
          }
          case Paused:
          {
            updatePlayPauseButtons(false) ;
            // Paused: blinkHelper's runnable toggles the current-time view's visibility each time
            // it runs, making the clock flash until a later state calls stopTextBlink.
            if(blinkHelper != null)
              blinkHelper.start() ;
            break ;
          }
        }

        // Rows are redrawn after every state change so each row can reflect the new playback
        // state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
        if(adapter != null)
          adapter.notifyDataSetChanged() ;
      }
      else if("com.mivorio.dev686881.app882918.broadcast.POSITION_CHANGED".equals(action))
      {
        if(seekBar != null)
        {
          // The position is used directly as seek bar progress, so it shares units with the
          // duration that updatePlaybackUi sets as the bar's maximum.
          int position = intent.getIntExtra("com.mivorio.dev686881.app882918.extra.SEEK_POSITION", 0) ;
          seekBar.setProgress(position) ;
          setCurrentTime(TimeFormatter.format(position)) ;
        }
      }
      else if("com.mivorio.dev686881.app882918.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.NOW_PLAYING_TEXT") ;
        // An empty or missing text shows the no-track string. A non-empty text is replaced by an
        // empty title when the service is stopped and the title isn't the no-track text, matching
        // the Stopped branch above.
        if(text == null || text.length() == 0)
          text = getString(R.string.no_track) ;
        else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
          && statusText != null && !statusText.equals(getString(R.string.no_track)))
        {
          text = "" ;
        }
        setTrackTitle(text) ;
      }
      else if("com.mivorio.dev686881.app882918.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if("com.mivorio.dev686881.app882918.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.ERROR_MESSAGE") ;
        if(errorMessage != null)
          setTrackTitle(errorMessage) ;
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction() ;

      if("com.mivorio.dev686881.app882918.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if("com.mivorio.dev686881.app882918.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Handles the playlist manager service's replies to the LOAD, EXPAND and SAVE requests sent by
   * loadPlaylist, expandPlaylist and savePlaylist. The new list does not travel in the intent; it
   * is read from the manager's static current playlist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction() ;

      if("com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the field is replaced, because afterwards the match test would compare
        // the service with the new list. A service holding no playlist counts as using the old
        // one, so it also receives the new list below.
        boolean serviceUsingOldPlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
          || audioService.getPlaylist().matches(playlist)) ;

        // The persisted shuffle and repeat choices are read first and written onto the loaded
        // list, so a saved list's own modes do not override the user's current settings.
        Playlist.RepeatMode repeatMode = getRepeatMode() ;
        Playlist.PlaylistMode playlistMode = getShuffleMode() ;

        Playlist newPlaylist = Audio456030_PlaylistManager.getCurrentPlaylist() ;
        if(newPlaylist != null)
        {
          playlist = newPlaylist ;
          playlist.repeatMode = repeatMode ;
          playlist.playlistMode = playlistMode ;

          // The field was just assigned, so the list passed here is the same object as playlist;
          // syncServicePlaylist carries the service's current track position across to it before
          // handing it over.
          syncServicePlaylist(playlist) ;

          refreshAdapter() ;

          updateShuffleIndicator(getShuffleMode()) ;
          updateRepeatIndicator(getRepeatMode()) ;

          // The loaded list, now carrying the current modes and track index, is written back
          // through the manager, which takes it from its static current playlist.
          savePlaylist() ;

          if(serviceUsingOldPlaylist)
          {// Need to switch it over to the new one.
            audioService.setPlaylist(playlist) ;
            audioService.trackCounter = 0 ;
          }
          updatePlaybackUi() ;

          if(audioService != null && isPlayingThisPlaylist())
          {
            if(audioService.getState() == AudioService.PlaybackState.Paused)
            {
              if(blinkHelper != null)
                blinkHelper.start() ;
            }
          }
        }
      }
      else if("com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved list came back, so the list is rebuilt from the resource arrays; expandPlaylist
        // also starts the refresh spinner that the EXPANDED or ERROR reply later stops.
        expandPlaylist() ;
      }
      else if("com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same steps as the loaded case, except that the list is not saved here, because
        // expandPlaylist already asked the manager to save after expanding, and the player UI is
        // not refreshed. The spinner is stopped whether or not a list came back.
        boolean serviceUsingOldPlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
          || audioService.getPlaylist().matches(playlist)) ;

        Playlist.RepeatMode repeatMode = getRepeatMode() ;
        Playlist.PlaylistMode playlistMode = getShuffleMode() ;

        Playlist newPlaylist = Audio456030_PlaylistManager.getCurrentPlaylist() ;
        if(newPlaylist != null)
        {
          playlist = newPlaylist ;
          playlist.repeatMode = repeatMode ;
          playlist.playlistMode = playlistMode ;

          syncServicePlaylist(playlist) ;

          refreshAdapter() ;

          updateShuffleIndicator(getShuffleMode()) ;
          updateRepeatIndicator(getRepeatMode()) ;

          if(serviceUsingOldPlaylist)
          {// Need to switch it over to the new one.
            audioService.setPlaylist(playlist) ;
            audioService.trackCounter = 0 ;
          }
        }

        stopRefreshSpin() ;
      }
      else if("com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if("com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status name is parsed with enum valueOf, which throws for a name outside
        // PlaylistStatus. Only an expansion error needs action: it stops the spinner that
        // expandPlaylist started, while load and save errors leave the screen as it is.
        String statusName = intent.getStringExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.STATUS") ;

        PlaylistStatus status = null ;
        if(statusName != null)
          status = PlaylistStatus.valueOf(statusName) ;

        if(status != null)
        {
          switch (status)
          {
            case ERROR_LOADING:
            case ERROR_SAVING:
            {
              break ;
            }
            case ERROR_EXPANDING:
            {
              stopRefreshSpin() ;
              break ;
            }
          }
        }
      }
    }
  }

  /**
   * Set whenever bindService is called and cleared in onStop, so onStart does not bind a second
   * time while a connection is pending, and onStop unbinds even before onServiceConnected has run.
   */
  private boolean bindRequested = false ;
  private AudioService audioService ;
  private AudioCacheService cacheService ;
  private boolean serviceBound = false ;
  private boolean cacheBound ;
  private AudioServiceReceiver audioReceiver ;
  private SetRingtoneReceiver ringtoneReceiver ;
  private PlaylistManagerReceiver playlistReceiver ;
  /**
   * Obtained in onCreate; the three receivers are registered on it in onStart and removed in
   * onStop, so broadcasts sent while the activity is stopped are not seen.
   */
  private LocalBroadcastManager broadcastManager ;
  private CacheSyncTask cacheTask ;

  /**
   * Contents of the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog copies
   * them into the views, and onSaveInstanceState and onCreate carry them across recreation.
   */
  String trackInfoTitle ;
  String trackInfoAlbum ;
  String trackInfoArtist ;
  String trackInfoYear ;
  String trackInfoShoutcast ;
  String trackInfoDescription ;
  int trackInfoScrollY ;

  private boolean ringtoneEnabled = true ;
  private boolean notificationEnabled = true ;
  private boolean alarmEnabled = true ;
  private boolean shareEnabled = true ;
  private boolean shareMenuEnabled = true ;
  private int primaryColor = -536870913 ;
  private int secondaryColor = -536870913 ;
  private int toolbarColor ;
  /**
   * Copy of the title text, written only by setTrackTitle and saved in the instance state. Several
   * branches compare it with the no-track string to decide whether a new title may overwrite it.
   */
  private String statusText ;

  private static boolean firstRun = true ;

  /**
   * refreshNeeded keeps the refresh menu item for expandable lists; progressPending remembers a
   * spinner request made before that item existed so onCreateOptionsMenu can start it. Both
   * survive recreation through the saved state.
   */
  private boolean refreshNeeded ;
  private boolean progressPending ;
  private MenuItem refreshItem ;
  private boolean playlistExpandable ;
  private boolean retainingInstance ;
  private boolean autoPlayPending ;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed by
   * whichever of refreshAdapter and onServiceConnected first sees both a playlist and a bound
   * service.
   */
  private int autoPlayTrack = -1 ;

  private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker() ;

  protected RecyclerView recyclerView ;
  protected LinearLayoutManager layoutManager ;

  private Playlist playlist ;
  int sourceId = -1 ;
  /**
   * Carry the sound type (1 ringtone, 2 notification, 3 alarm) and the track index across the
   * permission dialogs and the system settings round trip. -1 in either means nothing is pending.
   */
  private int pendingRequestCode = -1 ;
  private int pendingTrackIndex = -1 ;
  private TextView currentTimeView ;
  private TextView totalTimeView ;
  private TextView titleView ;
  private SeekBar seekBar ;
  private ImageButton playButton ;
  private ImageButton pauseButton ;
  private PlayerType playerType = PlayerType.STREAM ;

  /**
   * One Toast is created on first use and reused by showToast, so quick repeated toggles replace
   * the message instead of queueing several.
   */
  private Toast toast = null ;

  /**
   * The track whose details are being fetched and the AsyncTask fetching them. They let the
   * progress dialog's cancel, showTrackInfo and onDestroy stop or forget the lookup, and
   * pendingItem is saved so the lookup can resume after recreation.
   */
  AudioItem pendingItem ;
  TrackInfoLoader pendingTask ;
  /**
   * Volatile so a value written on one thread is seen by reads on another; hasNewHtml compares
   * stream uris against it.
   */
  volatile String lastBadHtml ;
  boolean showingTrackInfo ;
  private View trackInfoView ;
  private CacheListener pendingRequest ;

  private boolean blinkVisible = false ;
  /**
   * Created with the no-argument constructor while the activity is constructed on the main thread,
   * so it is tied to the main looper and runnables posted from task callbacks run on the UI
   * thread.
   */
  private final Handler handler = new Handler() ;

  private int lastRotation = -1 ;

  /**
   * Each run flips the current-time view between visible and invisible. Started on pause so the
   * clock flashes; stopTextBlink stops it and restores visibility, since stopping alone could
   * leave the clock hidden.
   */
  private Blinker blinkHelper = new Blinker(new Runnable()
  {
    @Override
    public void run()
    {
      if(currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE) ;
        blinkVisible = !blinkVisible ;
      }
    }
  }) ;

  // Services
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    // Runs when the bind from onStart or playTrackAt completes. The service object comes out of
    // the binder's serviceRef and may be null, which the uses below check.
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get() ;
      serviceBound = true ;

      updatePlaybackUi() ;

      if(audioService != null && isPlayingThisPlaylist())
      {
        if(audioService.getState() == AudioService.PlaybackState.Paused)
        {
          if(blinkHelper != null)
            blinkHelper.start() ;
        }
      }

      if(playlist != null && audioService != null)
      {
        // Take over the service's playlist when it matches ours
        Playlist updatedPlaylist = audioService.getPlaylist() ;
        // A non-empty matching list held by the service is adopted so both sides share one object
        // and its current index. An empty or missing service list receives ours instead. A
        // non-empty list that does not match is left alone, so a service playing another list
        // keeps it.
        if(updatedPlaylist != null && updatedPlaylist.size() != 0)
        {
          if(playlist.matches(updatedPlaylist))
          {
            playlist = updatedPlaylist ;

            audioService.trackCounter = 0 ;
            audioService.setAutoPlay(false) ;

            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter() ;
            if(adapter != null)
              adapter.setPlaylist(updatedPlaylist) ;
          }
        }
        else // Hand our playlist to the service
        {
          audioService.setPlaylist(playlist) ;
          audioService.trackCounter = 0 ;
          audioService.setAutoPlay(false) ;
        }

        // A track requested by the launching intent is played once and then cleared, so
        // refreshAdapter won't start it again. -1 means no request. As there, it starts only when
        // the service is stopped, or paused on another list.
        if(autoPlayTrack >= 0)
        {
          if(audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
          {
            playTrackAt(autoPlayTrack) ;
          }
          autoPlayTrack = -1 ;
          autoPlayPending = false ;
        }
        else if(autoPlayPending)
        {
          playTrackAt(0) ;
          autoPlayPending = false ;
        }
      }

      updateShuffleIndicator(getShuffleMode()) ;
      updateRepeatIndicator(getRepeatMode()) ;
    }

    // Only the bound flag is cleared; audioService keeps its last value and bindRequested stays
    // set, so onStart does not bind again until onStop has reset both.
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false ;
    }
  } ;
  /**
   * On connection the cache service is pointed at the shared cache file and given this screen's
   * own cache file name to merge into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get() ;
      cacheBound = true ;
      cacheService.switchCache("audio_cache.dat") ;
      cacheService.mergeAndDelete("Audio456030_cache.dat") ;
    }
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false ;
      pendingRequest = null ;
    }
  } ;

  /**
   * Updates the bar and clock from the service's position and reposts itself after 1000 ms only
   * while the service reports playing, so the loop ends by itself on pause or stop. A position of
   * -1 shows 0:00.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if(audioService == null)
        return ;

      if(seekBar != null)
      {
        int position = audioService.getCurrentPosition() ;
        if(position != -1)
        {
          seekBar.setProgress(position) ;
          setCurrentTime(TimeFormatter.format(position)) ;
        }
        else
        {
          seekBar.setProgress(position) ;
          setCurrentTime("0:00") ;
        }

        if(audioService.isPlaying())
          seekBar.postDelayed(progressRunnable, 1000) ;
      }
    }
  } ;

  /**
   * Builds the analytics event name from a literal, giving "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event" ;
  }

  /**
   * App-private preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
   * getPreferences(MODE_PRIVATE), the per-activity file used for the list scroll position and the
   * saved player state.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev686881.app882918.AudioActivity", MODE_PRIVATE) ;
  }

  private Playlist.PlaylistMode getShuffleMode()
  {
    SharedPreferences prefs = getPrefs() ;
    // An absent key gives SEQUENTIAL. A stored value that isn't a PlaylistMode name makes valueOf
    // throw. The fallbacks below apply only when no preferences object is returned.
    Playlist.PlaylistMode mode = (prefs != null) ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null ;

    if(mode == null)
    {
      if(playlist != null)
        mode = playlist.playlistMode ;
      else if(audioService != null)
        mode = audioService.getPlaylistMode() ;
      else
        mode = Playlist.PlaylistMode.SEQUENTIAL ;
    }
    return mode ;
  }

  /**
   * The mode is applied to the activity's list and the service's list separately, then persisted
   * and shown. For SHUFFLE our list is shuffled first; the service's list is shuffled only when we
   * have no list or hasSameOrder reports that its order differs from ours.
   */
  private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage)
  {
    if(playlist != null)
    {
      playlist.playlistMode = mode ;
      if(mode == Playlist.PlaylistMode.SHUFFLE)
        playlist.shuffle() ;
    }

    Playlist servicePlaylist = null ;
    if(audioService != null)
    {
      servicePlaylist = audioService.getPlaylist() ;
    }
    if(servicePlaylist != null)
    {
      servicePlaylist.playlistMode = mode ;
      if(mode == Playlist.PlaylistMode.SHUFFLE)
      {
        boolean playlistsUpdated = (playlist == null) || (!servicePlaylist.hasSameOrder(playlist)) ;
        if(playlistsUpdated)
          servicePlaylist.shuffle() ;
      }
    }
    updateShuffleIndicator(mode) ;

    SharedPreferences prefs = getPrefs() ;
    if(prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit() ;
      if(editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name()) ;
        editor.commit() ;
      }
    }

    if(toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage) ;
  }

  /**
   * SHUFFLE keeps whatever icon is set and only applies the primary tint; SEQUENTIAL and any other
   * mode restore the shuffle icon with the secondary tint.
   */
  private void updateShuffleIndicator(Playlist.PlaylistMode mode)
  {
    ImageButton imageView = findViewById(R.id.indicator_shuffle) ;

    if(imageView != null)
    {
      int color ;

      switch (mode)
      {
        case SEQUENTIAL:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)) ;
          color = secondaryColor ;
          break ;
        }
        case SHUFFLE:
        {
          color = primaryColor ;
          break ;
        }
        default:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)) ;
          imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN) ;
          return ;
        }
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN) ;
    }
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getPrefs() ;
    // As with shuffle, a missing key gives OFF and a stored value that is not a RepeatMode name
    // makes valueOf throw; the fallbacks run only without a preferences object.
    Playlist.RepeatMode mode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null ;

    if(mode == null)
    {
      if(playlist != null)
        mode = playlist.repeatMode ;
      else if(audioService != null)
        mode = audioService.getRepeatMode() ;
      else
        mode = Playlist.RepeatMode.OFF ;
    }
    return mode ;
  }

  /**
   * Unlike setShuffleMode, the service is told through its own setRepeatMode instead of having its
   * playlist edited, and nothing is reshuffled.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
  {
    if(audioService != null)
      audioService.setRepeatMode(mode) ;
    if(playlist != null)
    {
      playlist.repeatMode = mode ;
    }
    updateRepeatIndicator(mode) ;

    SharedPreferences prefs = getPrefs() ;
    if(prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit() ;
      if(editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name()) ;
        editor.commit() ;
      }
    }

    if(toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage) ;
  }

  /**
   * ONE_TRACK gets its own icon; OFF and ALL_TRACKS share the repeat icon and differ in tint,
   * secondary for off and primary for on. The SRC_IN filter after the switch sets the tint for
   * every mode that breaks out of it.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView imageView = findViewById(R.id.indicator_repeat) ;

    if(imageView != null)
    {
      int color ;

      switch (mode)
      {
        case OFF:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)) ;
          color = secondaryColor ;
          break ;
        }
        case ONE_TRACK:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)) ;
          color = primaryColor ;
          break ;
        }
        case ALL_TRACKS:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)) ;
          imageView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary)) ;
          color = primaryColor ;
          break ;
        }
        default:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)) ;
          imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN) ;
          return ;
        }
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN) ;
    }
  }

  /**
   * Builds share text. With a title the result is the title followed by the non-empty artist,
   * album and year in parentheses, separated by commas: title "Song", artist "A", no album, year
   * "1999" gives "Song (A, 1999)". A remote item then gets a space and its uri. Without a title
   * only the uri is used. The result is always passed through the listening_to format string.
   */
  private String describeTrack(AudioItem item)
  {
    String description = "" ;

    if(item != null)
    {
      String title = item.title ;
      if(title != null && title.length() > 0)
      {
        description = title ;
        String artist = item.artist ;
        String album = item.album ;
        String year = item.year ;

        boolean haveArtist = (artist != null && artist.length() > 0) ;
        boolean haveAlbum = (album != null && album.length() > 0) ;
        boolean haveYear = (year != null && year.length() > 0) ;

        if(haveArtist || haveAlbum || haveYear)
        {
          description += " (" ;
          if(haveArtist)
          {
            description += artist ;
            if(haveAlbum)
            {
              description += ", " + album ;
              if(haveYear)
                description += ", " + year ;
            }
            else if(haveYear)
            {
              description += ", " + year ;
            }
          }
          else if(haveAlbum)
          {
            description += album ;
            if(haveYear)
              description += ", " + year ;
          }
          else if(haveYear)
          {
            description += year ;
          }
          description += ")" ;
        }
        if(item.isRemote())
        {
          if(description.length() > 0)
            description += " " ;
          description += item.uri ;
        }
      }
      else
      {
        String url = item.uri ;

        if(url != null && url.length() > 0)
          description = item.uri ;
      }
    }

    description = getString(R.string.listening_to, description) ;

    return description ;
  }

  /**
   * Both time setters and setTrackTitle find their view on first use and cache it; onStop clears
   * titleView and seekBar but not the time views.
   */
  private void setCurrentTime(String time)
  {
    if(currentTimeView == null)
    {
      currentTimeView = findViewById(R.id.time_current) ;
    }
    if(currentTimeView != null)
    {
      currentTimeView.setText(time) ;
    }
  }

  private void setTotalTime(String time)
  {
    if(totalTimeView == null)
    {
      totalTimeView = findViewById(R.id.time_total) ;
    }
    if(totalTimeView != null)
    {
      totalTimeView.setText(time) ;
    }
  }

  /**
   * The text is stored even when the view is not found, so the saved instance state and the
   * no-track comparisons still see it.
   */
  private void setTrackTitle(String statusText)
  {
    this.statusText = statusText ;

    if(titleView == null)
    {
      titleView = findViewById(R.id.track_title) ;
    }
    if(titleView != null)
    {
      titleView.setText(statusText) ;
    }
  }

  /**
   * Does nothing until currentTimeView has been found; otherwise stops the blinker and forces the
   * clock visible, since the blinker may have left it invisible.
   */
  void stopTextBlink()
  {
    if(blinkHelper != null)
    {
      if(currentTimeView != null)
      {
        blinkHelper.stop() ;
        currentTimeView.setVisibility(View.VISIBLE) ;
      }
    }
  }

  // -- Services

  private boolean isPlayingThisPlaylist()
  {
    // True whenever the service's playlist matches ours, whatever the playback state, so a paused
    // or stopped service on this list counts too.
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) ;
  }

  private boolean canWriteSettings()
  {
    // Check if we can modify the system ringtone, notification and alarm sounds
    boolean canWrite = true ;
    // Settings.System.canWrite exists from API 23; earlier versions have no runtime check for this
    // setting, so true is returned.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      canWrite = Settings.System.canWrite(this) ;
    return canWrite ;
  }

  // Bring the service's playlist in line with a newly loaded one
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Callers assign the field before calling, so playlist and newPlaylist are the same object
    // here. When the service's list is not isEqualTo it but still matches, the service's position
    // is carried over; if the lists don't match at all, the method returns and the service keeps
    // its own list.
    if(audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist() ;
      if(servicePlaylist != null)
      {
        Playlist.sync() ;
        if(!servicePlaylist.isEqualTo(playlist))
        {
          if(!servicePlaylist.matches(newPlaylist))
            return ;

          int serviceTrackIndex = servicePlaylist.getCurrentIndex() ;

          // The service's index is kept only if that slot holds the service's current item;
          // otherwise the item is searched in the new list, first as an item and then by uri.
          // Example: the service's list says 3 but it plays item X, which sits at 5 in the new
          // list, so 5 is set. The index is applied only if isValidIndex accepts it.
          if(serviceTrackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem() ;
            if(item != null)
            {
              serviceTrackIndex = newPlaylist.indexOf(item) ;
              if(serviceTrackIndex == -1)
              {
                serviceTrackIndex = newPlaylist.indexOfUri(item.uri) ;
              }
            }
            else
            {
              serviceTrackIndex = -1 ;
            }
          }
          if(newPlaylist.isValidIndex(serviceTrackIndex))
          {
            newPlaylist.setCurrentIndex(serviceTrackIndex) ;
          }
        }
        // The service's current state is recorded on the new list before handover;
        // savePlaybackState later persists it as playerState.
        newPlaylist.playerState = audioService.getState() ;
      }

      // The service receives the new list even when it had none; only a non-matching service list
      // returns early above.
      audioService.setPlaylist(newPlaylist) ;
      audioService.trackCounter = 0 ;
    }
  }

  /**
   * Starts an asynchronous rebuild: an empty list with this screen's path, modes and id is placed
   * in the manager's static current playlist, then the manager is asked to fill it from the four
   * resource arrays and save it to the json file afterwards. Its reply arrives as
   * PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and either stops the spinner started here.
   */
  private void expandPlaylist()
  {
    Intent managerIntent = new Intent("com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio456030_PlaylistManager.class) ;
    Playlist.Builder builder = new Playlist.Builder(this) ;
    builder.path = "Audio456030/playlist_882918_686881_456030" ;
    builder.source = Playlist.PlaylistSource.AUTOMATIC ;
    builder.playlistMode = getShuffleMode() ;
    builder.repeatMode = getRepeatMode() ;
    // The id is the class name, the same id onCreate gives a list built directly, so lists from
    // either path carry the same id.
    builder.id = getClass().getName() ;
    Playlist newPlaylist = builder.build() ;
    Audio456030_PlaylistManager.setCurrentPlaylist(newPlaylist) ;
    managerIntent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456030_track_files) ;
    managerIntent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456030_track_titles) ;
    managerIntent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456030_track_descriptions) ;
    managerIntent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456030_track_types) ;
    managerIntent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.FILENAME", "Audio456030_playlist.json") ;
    managerIntent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true) ;

    startService(managerIntent) ;
    startRefreshSpin() ;
  }

  /**
   * The manager saves whatever its static current playlist holds, so the field is placed there
   * before the service is started.
   */
  private void savePlaylist()
  {
    Intent managerIntent = new Intent("com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.action.SAVE", null,
      this, Audio456030_PlaylistManager.class) ;
    managerIntent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.FILENAME", "Audio456030_playlist.json") ;
    Audio456030_PlaylistManager.setCurrentPlaylist(playlist) ;
    startService(managerIntent) ;
  }

  /**
   * Passes maxAgeMillis as the manager's maximum age extra; onCreate passes
   * DateUtils.DAY_IN_MILLIS or 0, and onRestart 86400000, which is the same day in milliseconds
   * (24 × 60 × 60 × 1000). The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent managerIntent = new Intent("com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.action.LOAD", null,
      this, Audio456030_PlaylistManager.class) ;
    managerIntent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.FILENAME", "Audio456030_playlist.json") ;
    managerIntent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis) ;
    startService(managerIntent) ;
  }

  /**
   * Attaches or updates the adapter, restores the list scroll from listIndex saved by
   * savePlaybackState, then handles auto-play if the service is already bound; otherwise
   * onServiceConnected does it. A requested track, or the first track when autoPlayPending is set,
   * starts only if the service is stopped or paused on another list, so playback in progress is
   * not interrupted.
   */
  void refreshAdapter()
  {
    if(recyclerView == null)
      return ;

    if(recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio456030)) ;
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter() ;
      if(adapter != null)
        adapter.setPlaylist(playlist) ;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE) ;
    if(prefs != null)
    {
      int firstItem = prefs.getInt("listIndex", 0) ;
      if(layoutManager != null)
      {
        layoutManager.scrollToPosition(firstItem) ;
      }
    }

    if(playlist != null && audioService != null)
    {
      if(autoPlayTrack >= 0)
      {// Play the requested track
        boolean playing = playlist.matches(audioService.getPlaylist()) ;
        if(audioService.isStopped() || (audioService.isPaused() && !playing))
        {
          playTrackAt(autoPlayTrack) ;
        }
        autoPlayTrack = -1 ;
      }
      else
      {
        if(!autoPlayPending)
          return ;

        // Play the first track
        boolean playing = playlist.matches(audioService.getPlaylist()) ;
        if(audioService.isStopped() || (audioService.isPaused() && !playing))
        {
          playTrackAt(0) ;
        }
      }
      autoPlayPending = false ;
    }
  }

  /**
   * Marks the row current in our list, reads the item through the adapter and stops quietly when
   * there is no item or no bound service. Our list is handed to the service and a play intent with
   * TRACK_INDEX is started, so the service also runs as a started service and not only while
   * bound. If no connection exists yet, the same intent is used to bind.
   */
  private void playTrackAt(int trackIndex)
  {
    if(playlist != null)
      playlist.setCurrentIndex(trackIndex) ;

    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter() ;
    AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null ;

    if(item == null)
      return ;

    if(audioService == null)
      return ;

    // Set playlist in case it's different
    audioService.setPlaylist(playlist) ;
    audioService.trackCounter = 0 ;
    audioService.setAutoPlay(false) ;

    // Launch the service
    Intent serviceLaunch = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()) ;
    serviceLaunch.putExtra("com.mivorio.dev686881.app882918.extra.TRACK_INDEX", trackIndex) ;
    startService(serviceLaunch) ;

    // Cleared so the next setTrackTitle finds the title view again instead of using the cached
    // reference.
    titleView = null ;
    if(!serviceBound)
    {
      bindRequested = true ;
      bindService(serviceLaunch, audioConnection, Context.BIND_AUTO_CREATE) ;
    }
    else
    {
      updatePlaybackUi() ;
    }
  }

  /**
   * When the refresh item exists its action view becomes a ProgressBar; otherwise the request is
   * remembered in progressPending and replayed by onCreateOptionsMenu.
   */
  void startRefreshSpin()
  {
    if(refreshItem != null)
    {
      MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this)) ;
      progressPending = false ;
    }
    else
    {
      progressPending = true ;
    }
  }

  private void stopRefreshSpin()
  {
    if(refreshItem != null)
      MenuItemCompat.setActionView(refreshItem, null) ;
    progressPending = false ;
  }

  private void updatePlaybackUi()
  {
    // Looked up on every call because onStop drops the cached seek bar.
    seekBar = findViewById(R.id.seekbar) ;

    if(seekBar != null)
    {
      // With the service on this list the bar is enabled and, if the service has a track, scaled
      // to the duration and set to the position; the title is taken from the service only when
      // none is shown or it shows no-track, so an error message stays. Otherwise the bar is
      // disabled, clocks read 0:00 and the title says no track.
      if(audioService != null && isPlayingThisPlaylist() )
      {
        seekBar.setEnabled(true) ;

        if(audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration()) ;

          if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText()) ;
          }

          int position = audioService.getCurrentPosition() ;
          if(position != -1)
          {
            seekBar.setProgress(position) ;
            setCurrentTime(TimeFormatter.format(position)) ;
          }
          else
          {
            seekBar.setProgress(0) ;
            setCurrentTime("0:00") ;
          }

          int length = audioService.getDuration() ;
          if(length != -1)
            setTotalTime(TimeFormatter.format(length)) ;
          else
            setTotalTime("0:00") ;

          if(audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000) ;
        }
        else
        {
          seekBar.setProgress(0) ;
        }
        // A fresh listener is set on every call. Only user drags act: they seek the service while
        // it still plays this list, and update the clock either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if(fromUser && audioService != null)
            {
              if(isPlayingThisPlaylist())
                audioService.seekTo(progress) ;
              setCurrentTime(TimeFormatter.format(progress)) ;
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        }) ;
        updatePlayPauseButtons(audioService.isPlaying()) ;
      }
      else
      {
        seekBar.setEnabled(false) ;
        seekBar.setProgress(0) ;
        updatePlayPauseButtons(false) ;
        setCurrentTime("0:00") ;
        setTotalTime("0:00") ;
        setTrackTitle(getString(R.string.no_track)) ;
        stopTextBlink() ;
        RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
        if(adapter != null)
          adapter.notifyDataSetChanged() ;
      }
    }
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
   * the service is on this list, so true from a service busy with another list still shows play.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showPause = isPlaying && isPlayingThisPlaylist() ;
    if(playButton == null)
      playButton = findViewById(R.id.play) ;
    if(playButton != null)
    {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE) ;
    }
    if(pauseButton == null)
      pauseButton = findViewById(R.id.pause) ;
    if(pauseButton != null)
    {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE) ;
    }
  }

  /**
   * Stores the first fully visible row as listIndex for refreshAdapter, plus the playlist's player
   * state name and current index. RecyclerView.NO_POSITION, returned when no row is fully visible,
   * is stored as 0. Nothing is saved before the layout manager exists.
   */
  private void savePlaybackState()
  {
    int firstItem ;

    if(layoutManager != null)
    {
      firstItem = layoutManager.findFirstCompletelyVisibleItemPosition() ;
      if(firstItem == RecyclerView.NO_POSITION)
        firstItem = 0 ;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE) ;
      if(prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit() ;
        if(editor != null)
        {
          editor.putInt("listIndex", firstItem) ;
          if(playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name()) ;
            editor.putInt("currentTrack", playlist.getCurrentIndex()) ;
          }
          editor.commit() ;
        }
      }
    }
  }

  /**
   * True for a non-null string different from lastBadHtml; null gives false. onPrepareDialog uses
   * it to skip the live status lookup for a stream whose uri equals that value.
   */
  private boolean hasNewHtml(String htmlToCheck)
  {
    return htmlToCheck != null && (!htmlToCheck.equals(lastBadHtml)) ;
  }

  // -- Dialogs
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog 2 shows track info and dialog 3 a progress spinner while the info loads. Each is
    // created once and reused by showDialog until removed, while onPrepareDialog fills dialog 2
    // and starts the lookup for dialog 3 each time it is shown.
    switch(id)
    {
      case 2: // Track info
      {
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its fields and scroll view.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null) ;

        return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // Both OK and cancel clear the flag, so a dismissed dialog is not saved as showing.
              showingTrackInfo = false ;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false ;
            }
          }).create() ;
      }
      case 3: // Getting track info
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling the spinner cancels the lookup and removes dialog 3, so the next
            // showDialog(3) builds a new one and onPrepareDialog starts a new lookup.
            if(pendingTask != null)
            {
              pendingTask.cancel(true) ;
              pendingTask = null ;
              pendingItem = null ;
              removeDialog(3) ;
            }
          }
        }) ;
        return progressDialog;
      }
      default:
      {
        return super.onCreateDialog(id);
      }
    }
  }

  // -- Theme support
  private void applyThemeColors(int toolbarColor)
  {
    // -1 means no toolbar color was supplied, so the primary color comes from the toolbar theme
    // attribute; if that attribute is absent the field keeps its previous value. The secondary
    // color is derived from the theme and the primary, or equals the primary without a theme.
    if(toolbarColor == -1)
    {
      int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme) ;
      if(themeId != 0)
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainThemeAttributes(this, themeId)) ;
    }
    else
    {
      primaryColor = toolbarColor ;
    }

    secondaryColor = primaryColor ;
    int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme) ;
    if(themeId != 0)
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeAttributes(this, themeId), primaryColor) ;

    // Set colors
    ImageView imageView = findViewById(R.id.play) ;
    if(imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    imageView = findViewById(R.id.pause) ;
    if(imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView textView = findViewById(R.id.track_title) ;
    if(textView != null)
      textView.setTextColor(primaryColor) ;
    textView = findViewById(R.id.time_current) ;
    if(textView != null)
      textView.setTextColor(primaryColor) ;
    imageView = findViewById(R.id.prev) ;
    if(imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN) ;
    imageView = findViewById(R.id.next) ;
    if(imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN) ;
    // The shuffle and repeat indicators get the secondary tint here; updateShuffleIndicator and
    // updateRepeatIndicator give an active mode the primary tint when they next run.
    imageView = findViewById(R.id.indicator_shuffle) ;
    if(imageView != null)
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN) ;

    imageView = findViewById(R.id.indicator_repeat) ;
    if(imageView != null)
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN) ;
    textView = findViewById(R.id.time_total) ;
    if(textView != null)
      textView.setTextColor(primaryColor) ;
  }

  private void showToast(String message)
  {
    if(message != null && message.length() > 0)
    {
      // Created with empty text once; each call replaces the text and shows it again.
      if(toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT) ;
      }
      if(toast != null)
      {
        toast.setText(message) ;
        toast.show() ;
      }
    }
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false ;
  }

  @Override
  protected boolean isParentReachable()
  {
    return themeHelper.isTheme(this, "material") ;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio456030_activity_title) ;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio" ;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed() ;
  }

  /**
   * Play hands our list to the service and starts the current track, or track 0 without a list.
   * Previous and next go to the service when it plays this list; otherwise they only move our
   * list's current index and redraw, so the next play starts from there. Shuffle toggles, and
   * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
   */
  @Override
  public void onClick(View view)
  {
    if(view == null)
      return ;

    int id = view.getId() ;
    if(id == R.id.play)
    {
      if(audioService != null)
      {
        audioService.setPlaylist(playlist) ;
        audioService.trackCounter = 0 ;
        Intent serviceLaunch = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()) ;
        serviceLaunch.putExtra("com.mivorio.dev686881.app882918.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0) ;
        serviceLaunch.putExtra("com.mivorio.dev686881.app882918.extra.PLAYER_TYPE", 0) ;
        startService(serviceLaunch) ;
        getEventName() ;
        getActivityTitleForAnalytics() ;
      }
    }
    else if(id == R.id.pause)
    {
      if(audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())) ;
    }
    else if(id == R.id.stop)
    {
      if(audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())) ;
    }
    else if(id == R.id.prev)
    {
      if(isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass())) ;
        return ;
      }
      if(playlist != null)
      {
        playlist.previous() ;
        RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
        if(adapter != null)
          adapter.notifyDataSetChanged() ;
        return ;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
    }
    else if(id == R.id.next)
    {
      if(isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass())) ;
        return ;
      }
      if(playlist != null)
      {
        playlist.next(Playlist.AdvanceType.MANUAL) ;
        RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
        if(adapter != null)
          adapter.notifyDataSetChanged() ;
        return ;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
    }
    else if(id == R.id.indicator_shuffle)
    {
      if(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)) ;
      else
        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)) ;
    }
    else if(id == R.id.indicator_repeat)
    {
      switch(getRepeatMode())
      {
        case OFF:
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)) ;
          break ;
        }
        case ONE_TRACK:
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)) ;
          break ;
        }
        case ALL_TRACKS:
        {
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)) ;
          break ;
        }
      }
    }
  }

  /**
   * The share item is pinned to the action bar when sharing is on and removed otherwise. The
   * refresh item is kept only when refreshNeeded is set and its reference is stored for the
   * spinner; a spinner requested before the menu existed is started here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater() ;

    inflater.inflate(R.menu.audio_list_options_menu, menu) ;

    if(shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share) ;
      if(shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS) ;

        if(shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS) ;
          shareItem.setIcon(R.drawable.ic_share_black_24dp) ;
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share) ;
    }

    if(refreshNeeded)
    {
      refreshItem = menu.findItem(R.id.refresh) ;
      if(progressPending)
        startRefreshSpin() ;
    }
    else
    {
      refreshItem = null ;
      menu.removeItem(R.id.refresh) ;
    }

    return super.onCreateOptionsMenu(inflater, menu, false) ;
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad() ;
    AdHelper.loadAd(this, findViewById(R.id.contentAdLayout)) ;
  }

  /**
   * Runs each time the menu opens and checks the shuffle and repeat submenu entries that match the
   * persisted modes; OFF, like any mode outside the switch, leaves the repeat-off entry checked.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode) ;
    if(shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu() ;
      if(shuffleMenu != null)
      {
        Playlist.PlaylistMode mode = getShuffleMode() ;
        MenuItem item = shuffleMenu.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on) ;
        if(item != null)
          item.setChecked(true) ;
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode) ;
    if(repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu() ;
      if(repeatMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode() ;
        int resId = R.id.repeat_mode_off ;
        switch(mode)
        {
          case ALL_TRACKS:
          {
            resId = R.id.repeat_mode_all ;
            break ;
          }
          case ONE_TRACK:
          {
            resId = R.id.repeat_mode_single ;
            break ;
          }
        }
        MenuItem item = repeatMenu.findItem(resId) ;
        if(item != null)
          item.setChecked(true) ;
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean ret = false ;
    switch (item.getItemId())
    {
      // Share text comes from the service when it has a track: its now-playing text inside
      // listening_to, unless empty or the no-track string, plus the uri for a remote item.
      // Otherwise our list's current item goes through describeTrack. If the text is still empty,
      // the label for sourceId is used.
      case R.id.share:
      {
        ret = true ;
        String songTitle = "" ;

        if(audioService != null && audioService.hasTrack())
        {
          songTitle = audioService.getNowPlayingText() ;
          if(songTitle == null || songTitle.length() <= 0 || songTitle.equals(getString(R.string.no_track)))
            songTitle = "" ;
          else
            songTitle = getString(R.string.listening_to, songTitle) ;

          AudioItem nowPlaying = audioService.getCurrentItem() ;
          if(nowPlaying != null && nowPlaying.isRemote())
          {
            if(songTitle.length() > 0)
              songTitle += " " ;

            songTitle += nowPlaying.uri ;
          }
        }
        else if(playlist != null && playlist.getCurrentIndex() != -1)
        {
          AudioItem nowPlaying = playlist.getCurrentItem() ;
          songTitle = describeTrack(nowPlaying) ;
        }
        if(songTitle.length() == 0)
        {
          songTitle = getString(R.string.listening_to, IconResolver.getLabel(Audio456030.this, sourceId)) ;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND) ;
        shareIntent.setType("text/plain") ;
        shareIntent.putExtra(Intent.EXTRA_TEXT, songTitle) ;
        startActivity(shareIntent) ;

        break;
      }
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show() ;
        ret = true ;
        break ;
      }
      // The scroll position is saved first, then the list is rebuilt; refreshAdapter restores that
      // position when the expanded list arrives.
      case R.id.refresh:
      {
        savePlaybackState() ;
        expandPlaylist() ;

        String eventName = getEventName() ;
        String activityTitle = getActivityTitleForAnalytics() ;

        ret = true ;
        break;
      }
      // The shuffle entries leave ret false, so the item is also passed to the superclass. The
      // repeat entries apply only with a list loaded; without one they fall through to the
      // superclass too.
      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null) ;
        break ;
      }
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null) ;
        break ;
      }
      case R.id.repeat_mode_off:
      {
        if(playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null) ;
          ret = true ;
        }
        break ;
      }
      case R.id.repeat_mode_all:
      {
        if(playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null) ;
          ret = true ;
        }
        break ;
      }
      case R.id.repeat_mode_single:
      {
        if(playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null) ;
          ret = true ;
        }
        break ;
      }
      case R.id.stop:
      {
        if(audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null,
            Audio456030.this, audioService.getClass()) ;
          startService(stopIntent) ;
        }
        ret = true ;
        break ;
      }
    }

    if(!ret)
    {
      ret = super.onOptionsItemSelected(item) ;
    }

    return ret;
  }

  /**
   * Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
   */
  @Override
  public void onTrackClick(int trackIndex)
  {
    if(trackIndex < 0)
      return ;

    playTrackAt(trackIndex) ;
    getEventName() ;
    getActivityTitleForAnalytics() ;
  }

  /**
   * Each entry's item id carries the track index and its group id the action: 6 info, 1 ringtone,
   * 2 notification, 3 alarm, 4 share; onContextItemSelected decodes both. The ringtone entry also
   * needs telephony, and the info entry appears only when the item exists.
   */
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int trackIndex)
  {
    if(playlist != null && playlist.isValidIndex(trackIndex))
    {
      AudioItem item = playlist.getItem(trackIndex) ;
      if(item != null)
      {
        menu.setHeaderTitle(item.title) ;
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info) ;
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title) ;
      }

      if(ringtoneEnabled && hasTelephony()) // no telephony, skip it
      {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone) ;
      }
      if(notificationEnabled)
      {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if(alarmEnabled)
      {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound) ;
      }
      if(shareEnabled)
      {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share) ;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // The item id is the track index set in onCreateTrackMenu; -1 marks an entry that is not one
    // of these, which goes to the superclass.
    int trackIndex = menuItem.getItemId() ;

    if(trackIndex == -1)
      return super.onContextItemSelected(menuItem) ;

    switch(menuItem.getGroupId())
    {
      case 6: // Track info
      {
        if(playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex) ;
          if(item != null)
          {
            item.trackType.isLiveStream() ;
            // Stored so onPrepareDialog for dialog 3 knows which track to look up; showing the
            // dialog starts the lookup.
            pendingItem = item ;
            showDialog(3) ;
          }
        }
        break ;
      }
      case 1: // Ringtone
      {
        if(ringtoneEnabled)
        {
          // Groups 1 to 3 need two permissions: WRITE_SETTINGS, checked here and otherwise
          // requested through the system settings screen, and external storage, checked in
          // setSoundWithPermission.
          if(canWriteSettings())
            setSoundWithPermission(1, trackIndex) ;
          else
            requestWriteSettingsPermission(1, trackIndex) ;
        }
        break ;
      }
      case 2: // Notification sound
      {
        if(notificationEnabled)
        {
          if(canWriteSettings())
            setSoundWithPermission(2, trackIndex) ;
          else
            requestWriteSettingsPermission(2, trackIndex) ;
        }
        break ;
      }
      case 3: // Alarm sound
      {
        if(alarmEnabled)
        {
          if(canWriteSettings())
            setSoundWithPermission(3, trackIndex) ;
          else
            requestWriteSettingsPermission(3, trackIndex) ;
        }
        break;
      }
      // Builds the text from the selected row with describeTrack, falling back to the source label
      // when it comes back empty; a missing item or list shows an error toast instead.
      case 4: // Share
      {
        if(!shareEnabled)
          break ;

        Intent shareIntent = null ;
        if(playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex) ;
          if(item != null)
          {
            String songTitle = describeTrack(item) ;

            if(songTitle.length() == 0)
            {
              songTitle = getString(R.string.listening_to, IconResolver.getLabel(Audio456030.this, sourceId)) ;
            }

            shareIntent = new Intent(Intent.ACTION_SEND) ;
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, songTitle);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show() ;
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
        }
        if(shareIntent != null)
          startActivity(shareIntent) ;
        break ;
      }
      // Queues a download that starts playback when finished: the cache service receives a
      // PendingIntent that starts the audio service playing this index, carrying the playlist id,
      // the manager prefix, the title and a second PendingIntent that reloads the json list. Live
      // streams and non-downloadable items are skipped.
      case 11: // Download and play
      {
        if(playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex) ;
          if(item != null && item.isDownloadable() && !item.trackType.isLiveStream())
          {
            // Each PendingIntent gets a fresh request code, because with flags 0 an intent equal
            // apart from its extras would return the earlier PendingIntent with the earlier
            // extras, and another track's index would be played.
            int requestCode = NotificationIdGenerator.next() ;
            Playlist shortcutPlaylist = playlist ;
            String title = item.title ;

            final Intent serviceIntent = new Intent("com.mivorio.dev686881.app882918.audio.action.PLAY",
              null, Audio456030.this, AudioService.class) ;
            serviceIntent.putExtra("com.mivorio.dev686881.app882918.extra.TRACK_INDEX", trackIndex) ;
            serviceIntent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYER_TYPE", 0) ;
            if(shortcutPlaylist != null)
            {
              serviceIntent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYLIST_ID", shortcutPlaylist.id) ;
            }
            serviceIntent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYLIST_MANAGER_PREFIX", Audio456030_PlaylistManager.getPrefix()) ;
            if(title != null && !title.isEmpty())
              serviceIntent.putExtra("com.mivorio.dev686881.app882918.extra.TITLE", title) ;

            final Intent loadIntent = Audio456030_PlaylistManager.createLoadIntent(Audio456030.this, "Audio456030_playlist.json") ;
            serviceIntent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(Audio456030.this, NotificationIdGenerator.next(), loadIntent, 0)) ;

            final PendingIntent jumpIntent = PendingIntent.getService(Audio456030.this, requestCode, serviceIntent, 0) ;

            if(jumpIntent != null)
            {
              // Without a bound cache service the same request goes to AudioCacheService as a
              // DOWNLOAD intent with AUTOPLAY set and the PendingIntent attached.
              if(cacheService != null)
              {
                cacheService.download(item.uri, false, true, jumpIntent) ;
              }
              else
              {
                Intent downloadIntent = new Intent("com.mivorio.dev686881.app882918.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class) ;
                downloadIntent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", item.uri) ;
                downloadIntent.putExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY", true) ;
                downloadIntent.putExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY_INTENT", jumpIntent) ;
                startService(downloadIntent) ;
              }
              getEventName() ;
              getActivityTitleForAnalytics() ;
            }
            else
            {
              Toast.makeText(Audio456030.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show() ;
            }
          }
        }
        break ;
      }
      // Plain download for a downloadable non-stream track, through the bound cache service or a
      // DOWNLOAD intent with AUTOPLAY false.
      case 12: // Download
      {
        if(playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex) ;
          if(item != null)
          {
            if(item.isDownloadable() && !item.trackType.isLiveStream())
            {
              if(cacheService != null)
              {
                cacheService.downloadFile(item.uri) ;
              }
              else
              {
                Intent downloadIntent = new Intent("com.mivorio.dev686881.app882918.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class) ;
                downloadIntent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", item.uri) ;
                downloadIntent.putExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY", false) ;
                startService(downloadIntent) ;
              }
            }
          }
        }
        break ;
      }
      // Cancelling needs the bound cache service; without it the entry does nothing.
      case 13: // Cancel download
      {
        if(playlist != null && cacheService != null)
        {
          AudioItem item = playlist.getItem(trackIndex) ;
          if(item != null)
            cacheService.cancelDownload(item.uri) ;
        }
        break ;
      }
      case 14:
      case 15: // Play
      {
        playTrackAt(trackIndex) ;
        String eventName = getEventName() ;
        String activityTitle = getActivityTitleForAnalytics() ;
        break ;
      }
      // Pause and stop act only on the row that is the current track of the service's list; for
      // any other row the entry does nothing.
      case 16: // Pause
      {
        if(audioService != null && playlist != null)
        {
          boolean playing = playlist.matches(audioService.getPlaylist())
            && playlist.isCurrentIndex(trackIndex) ;
          if(playing)
          {
            audioService.trackCounter = 0 ;
            audioService.setAutoPlay(false) ;

            Intent serviceLaunch = new Intent(audioService.getPauseAction(), null, this, audioService.getClass()) ;
            startService(serviceLaunch) ;
          }
        }
        break ;
      }
      case 17: // Stop
      {
        if(audioService != null && playlist != null)
        {
          boolean playing = playlist.matches(audioService.getPlaylist())
            && playlist.isCurrentIndex(trackIndex) ;
          if(playing)
          {
            audioService.trackCounter = 0 ;
            audioService.setAutoPlay(false) ;

            Intent serviceLaunch = new Intent(audioService.getStopAction(), null, this, audioService.getClass()) ;
            startService(serviceLaunch) ;
          }
        }
        break ;
      }
      // For the current track playback returns to 0; in both branches the stored download progress
      // for the track's uri is zeroed when the cache service is bound, and the rows are redrawn if
      // either happened.
      case 18: // Reset progress
      {
        if(audioService != null && playlist != null)
        {
          boolean playing = playlist.matches(audioService.getPlaylist())
            && playlist.isCurrentIndex(trackIndex) ;
          if(playing)
          {
            audioService.trackCounter = 0 ;
            audioService.setAutoPlay(false) ;
            audioService.seekTo(0) ;
            if(cacheService != null)
              cacheService.setDownloadProgress(playlist.getUri(trackIndex), 0) ;
          }
          else
          {
            if(cacheService != null)
              cacheService.setDownloadProgress(playlist.getUri(trackIndex), 0) ;
          }

          if(playing || (cacheService != null))
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
            if(adapter != null)
              adapter.notifyDataSetChanged() ;
          }
        }
        break ;
      }
      // Removes the cached file for the track through the bound cache service or a DELETE intent.
      case 19: // Delete
      {
        if(playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex) ;
          if(item != null)
          {
            if(cacheService != null)
            {
              cacheService.deleteCachedFile(item.uri) ;
            }
            else
            {
              Intent deleteIntent = new Intent("com.mivorio.dev686881.app882918.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class) ;
              deleteIntent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", item.uri) ;
              startService(deleteIntent) ;
            }
          }
        }
        break ;
      }
      default:
      {
        return super.onContextItemSelected(menuItem);
      }
    }

    return true ;
  }

  /**
   * Checks the external storage permission. When granted, the sound is set at once and the pending
   * values cleared. When not, either a rationale dialog asks first and requests the permission on
   * OK, or it is requested directly; the answer arrives in onRequestPermissionsResult with the
   * type as request code.
   */
  private void setSoundWithPermission(final int type, int trackIndex)
  {
    // The type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code, and
    // pendingTrackIndex holds the track index. onRequestPermissionsResult reads both back.
    pendingRequestCode = type ;
    pendingTrackIndex = trackIndex ;

    if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                {
                  ActivityCompat.requestPermissions(Audio456030.this,
                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                          pendingRequestCode);
                  break;
                }
                // Any button other than OK, including the dialog's cancel button, drops the
                // pending request.
                default:
                case DialogInterface.BUTTON_NEGATIVE:
                {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                }
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          });
      }
      else
      {
        ActivityCompat.requestPermissions(Audio456030.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
      }
    }
    else
    {
      // Maps the menu type to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm; any
      // other type sets nothing but still clears the pending values.
      switch (type)
      {
        case 1:
        {
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2:
        {
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3:
        {
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Checks in order: external storage mounted, a list and a valid item, not a live stream, and
   * telephony for the ringtone type; each failure shows a toast. The item, the list's folder and
   * the type then go to SetRingtoneService, whose result comes back as a broadcast to
   * SetRingtoneReceiver.
   */
  private void setRingtone(int trackIndex, int type)
  {
    boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ;
    if(mounted)
    {
      if(playlist != null)
      {
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null ;
        if(item != null)
        {
          if(item.trackType.isLiveStream())
          {
            String typeName = getSoundTypeName(type) ;
            String message = getString(R.string.unable_to_set_live_stream, typeName) ;
            Toast.makeText(this, message, Toast.LENGTH_LONG).show() ;
            return ;
          }
          if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show() ;
            return ;
          }
          Intent serviceIntent = new Intent(this, SetRingtoneService.class) ;
          serviceIntent.putExtra("com.mivorio.dev686881.app882918.SetRingtoneService.AUDIO_ITEM", item) ;
          serviceIntent.putExtra("com.mivorio.dev686881.app882918.SetRingtoneService.AUDIO_FOLDER", playlist.folder) ;
          serviceIntent.putExtra("com.mivorio.dev686881.app882918.SetRingtoneService.RINGTONE_TYPE", type) ;
          startService(serviceIntent) ;
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show() ;
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show() ;
    }
  }

  private boolean hasTelephony()
  {
    TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE) ;

    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, reported by
    // devices without a phone radio, returns false.
    return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ;
  }

  private String getSoundTypeName(int type)
  {
    String ret = "" ;
    switch(type)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        ret = getString(R.string.ringtone) ;
        break ;
      }
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        ret = getString(R.string.notification_sound) ;
        break ;
      }
      case RingtoneManager.TYPE_ALARM:
      {
        ret = getString(R.string.alarm_sound) ;
        break ;
      }
      // Callers pass only the three RingtoneManager types used above, so other values throw.
      default:
      {
        throw new IllegalArgumentException("Invalid type: " + type) ;
      }
    }
    return ret ;
  }

  // -- Toolbar and theming
  @Override
  protected boolean isToolbarEnabled()
  {
    return true ;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false ;
  }

  /**
   * -1 for toolbarColor means none, and the player bar keeps its background. The primary color is
   * passed on to applyThemeColors, where -1 likewise means derive it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int primaryColor)
  {
    if(toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor ;

      LinearLayout playerBar = findViewById(R.id.music_controls) ;
      if(playerBar != null)
        playerBar.setBackgroundColor(this.toolbarColor) ;
    }
    applyThemeColors(primaryColor);
  }

  @Override
  public void onCreate(Bundle savedInstance)
  {
    super.onCreate(savedInstance) ;
    broadcastManager = LocalBroadcastManager.getInstance(this) ;

    setToolbarTitle(R.string.Audio456030_activity_title) ;

    // The player controls live in a ViewStub; NO_ID as inflated id keeps the id set on the
    // inflated layout's root instead of replacing it.
    ViewStub audioStub = findViewById(R.id.music_controls) ;
    if(audioStub != null)
    {
      audioStub.setLayoutResource(R.layout.music_controls) ;
      audioStub.setInflatedId(View.NO_ID) ;
      View audioInflated = audioStub.inflate() ;
      if(audioInflated == null)
      {
        audioStub.setVisibility(View.GONE) ;
      }
    }

    // Playback UI
    if(playButton == null)
      playButton = findViewById(R.id.play) ;
    if(playButton != null)
      playButton.setOnClickListener(this) ;
    if(pauseButton == null)
      pauseButton = findViewById(R.id.pause) ;
    if(pauseButton != null)
      pauseButton.setOnClickListener(this) ;
    ImageButton rewindButton = findViewById(R.id.prev) ;
    if(rewindButton != null)
      rewindButton.setOnClickListener(this) ;
    ImageButton forwardButton = findViewById(R.id.next) ;
    if(forwardButton != null)
      forwardButton.setOnClickListener(this) ;

    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle) ;
    if(shuffleButton != null)
      shuffleButton.setOnClickListener(this) ;
    ImageButton repeatButton = findViewById(R.id.indicator_repeat) ;
    if(repeatButton != null)
      repeatButton.setOnClickListener(this) ;

    // UI
    recyclerView = findViewById(R.id.recycler) ;
    recyclerView.setHasFixedSize(true) ;

    layoutManager = new LinearLayoutManager(this) ;
    recyclerView.setLayoutManager(layoutManager) ;

    // Default source used in share text when nothing else is available, set only if not already
    // assigned.
    if(sourceId == -1)
      sourceId = IconResolver.getDefaultSourceId(this) ;

    boolean showingTrackInfo = false ;
    boolean showingPendingTrackInfo = false ;

    if(savedInstance != null)
    {
      showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo") ;
      this.showingTrackInfo = showingTrackInfo ;

      // Keys must match those written in onSaveInstanceState, including "LastBad7Html" and
      // "GettingTrackInfo".
      lastBadHtml = savedInstance.getString("LastBad7Html") ;
      pendingItem = savedInstance.getParcelable("GettingTrackInfo") ;
      showingPendingTrackInfo = (pendingItem != null) ;
      trackInfoTitle = savedInstance.getString("TrackInfoTitle") ;
      trackInfoAlbum = savedInstance.getString("TrackInfoAlbum") ;
      trackInfoArtist = savedInstance.getString("TrackInfoArtist") ;
      trackInfoYear = savedInstance.getString("TrackInfoYear") ;
      trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast") ;
      trackInfoDescription = savedInstance.getString("TrackInfoDescription") ;
      trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0) ;

      statusText = savedInstance.getString("StatusText") ;
      if(statusText != null)
        setTrackTitle(statusText) ;

      // Restored so the refresh item and spinner come back and onRestart knows whether the list is
      // expandable.
      progressPending = savedInstance.getBoolean("StartProgressWhenActionReady") ;
      refreshNeeded = savedInstance.getBoolean("NeedRefreshAction") ;
      playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable") ;
    }

    Intent intent = getIntent() ;
    if(intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1) ;
      intent.getBooleanExtra("fromNotification", false) ;
    }
    autoPlayPending = false ;

    // If the manager is already loading or expanding this list, no new request is sent and its
    // broadcast will deliver the list. On a fresh start only expandability is recomputed, and the
    // spinner is restarted if an expansion is running.
    if(!Audio456030_PlaylistManager.isLoadingOrExpanding(Audio456030.this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio456030_track_types, R.array.Audio456030_track_files) ;

      if(playlistExpandable)
      {
        refreshNeeded = true ;
        // This reads the local restored from the saved state, not the field. While a track info
        // dialog or its lookup is being restored, the load asks for a max age of 0 instead of
        // one day.
        // Saved playlists expire after one day
        loadPlaylist(!showingTrackInfo && !showingPendingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L) ;
      }
      else
      {
        // A list that cannot be expanded is built synchronously from the four resource arrays,
        // with the same path and id as expandPlaylist uses, so no manager round trip or broadcast
        // is needed.
        Playlist.Builder builder = new Playlist.Builder(this) ;
        builder.path = "Audio456030/playlist_882918_686881_456030" ;
        Playlist.Builder tracksBuilder = builder.addTracks(this, R.array.Audio456030_track_files, R.array.Audio456030_track_titles,
          R.array.Audio456030_track_descriptions, R.array.Audio456030_track_types) ;
        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC ;
        tracksBuilder.playlistMode = getShuffleMode() ;
        tracksBuilder.repeatMode = getRepeatMode() ;
        tracksBuilder.id = getClass().getName() ;
        playlist = tracksBuilder.build() ;

        refreshAdapter() ;
      }
    }
    else
    {
      if(savedInstance == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio456030_track_types, R.array.Audio456030_track_files) ;
        refreshNeeded = playlistExpandable ;
      }
      if(Audio456030_PlaylistManager.isExpanding(this))
      {
        startRefreshSpin() ;
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC) ;

    LinearLayout adArea = findViewById(R.id.contentAdLayout) ;
    AdHelper.loadAd(this, adArea) ;

    // Remember the current display rotation
    WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE) ;
    Display display = windowManager.getDefaultDisplay() ;
    if(display != null)
      lastRotation = display.getRotation() ;
    // Colors are derived from the theme until onToolbarSwatchReady supplies toolbar colors.
    applyThemeColors(-1);
  }

  @Override
  protected void onRestart()
  {
    super.onRestart() ;
    // After a stop, an expandable list is refreshed from the manager's last status: EXPANDED
    // expands again, SAVED reloads the file with a one-day maximum age, and any other status does
    // nothing.
    if(playlistExpandable)
    {
      AdHelper.resetAdTimer() ;
      PlaylistStatus status = Audio456030_PlaylistManager.getStatus(this) ;
      if(status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist() ;
        return ;
      }
      if(status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L) ;
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstance)
  {
    super.onRestoreInstanceState(savedInstance) ;
  }

  @Override
  protected void onResume()
  {
    super.onResume() ;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a configuration-change recreation; onPause clears the flag again.
    retainingInstance = true ;
    return super.onRetainCustomNonConfigurationInstance() ;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState) ;
    // The pending item is saved only while a lookup is running, so onCreate can tell from its
    // presence whether track info was pending.
    if(pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem) ;
    outState.putString("LastBad7Html", lastBadHtml) ;
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo) ;
    // The scroll offset is read from the live dialog only while it is showing; otherwise
    // TrackInfoScrollY is not written and onCreate restores 0.
    if(showingTrackInfo && trackInfoView != null)
    {
      View scroll = trackInfoView.findViewById(R.id.scrollview) ;
      if(scroll != null)
      {
        trackInfoScrollY = scroll.getScrollY() ;
        outState.putInt("TrackInfoScrollY", trackInfoScrollY) ;
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle) ;
    outState.putString("TrackInfoAlbum", trackInfoAlbum) ;
    outState.putString("TrackInfoArtist", trackInfoArtist) ;
    outState.putString("TrackInfoYear", trackInfoYear) ;
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast) ;
    outState.putString("TrackInfoDescription", trackInfoDescription) ;
    outState.putBoolean("StartProgressWhenActionReady", progressPending) ;
    outState.putBoolean("NeedRefreshAction", refreshNeeded) ;
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable) ;
    outState.putString("StatusText", statusText) ;
  }

  @Override
  protected void onPause()
  {
    super.onPause() ;
    // Saves scroll position and player state each time the activity leaves the foreground.
    savePlaybackState() ;
    retainingInstance = false;
  }

  @Override
  protected void onDestroy()
  {
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    // The service reference is dropped here; the connection itself was released in onStop.
    audioService = null;

    super.onDestroy() ;
  }

  @Override
  protected void onStart()
  {
    super.onStart() ;

    // Read on every start so a changed player type preference takes effect.
    playerType = PodcastPreferences.getPlayerType(this) ;

    // Binds only when neither bound nor waiting for a bind, so repeated starts don't stack
    // connections.
    if(!serviceBound && !bindRequested)
    {
      bindRequested = true ;
      Intent intent = new Intent("com.mivorio.dev686881.app882918.audio.action.START", null,
          this, AudioService.class) ;
      intent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYER_TYPE", 0) ;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE) ;
    }

    // Each receiver is created and registered only when its field is null, and onStop unregisters
    // and nulls it, so each is registered once per start.
    if(audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app882918.broadcast.STATE_CHANGED") ;
      filter.addAction("com.mivorio.dev686881.app882918.broadcast.NOW_PLAYING_TEXT_CHANGED") ;
      filter.addAction("com.mivorio.dev686881.app882918.broadcast.POSITION_CHANGED") ;
      filter.addAction("com.mivorio.dev686881.app882918.broadcast.TRACK_CHANGED") ;
      filter.addAction("com.mivorio.dev686881.app882918.broadcast.ERROR") ;
      filter.addCategory(Intent.CATEGORY_DEFAULT) ;
      audioReceiver = new AudioServiceReceiver() ;
      if(audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, filter) ;
    }
    if(ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app882918.SetRingtoneService.RINGTONE_SET") ;
      filter.addAction("com.mivorio.dev686881.app882918.SetRingtoneService.ERROR") ;
      filter.addCategory(Intent.CATEGORY_DEFAULT) ;
      ringtoneReceiver = new SetRingtoneReceiver() ;
      if(ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter) ;
    }

    if(playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.broadcast.PLAYLIST_LOADED") ;
      filter.addAction("com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED") ;
      filter.addAction("com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.broadcast.PLAYLIST_SAVED") ;
      filter.addAction("com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.broadcast.PLAYLIST_EXPANDED") ;
      filter.addAction("com.mivorio.dev686881.app882918.Audio456030.PlaylistManager.broadcast.ERROR") ;
      filter.addCategory(Intent.CATEGORY_DEFAULT) ;
      playlistReceiver = new PlaylistManagerReceiver() ;
      if(playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter) ;
    }

    // Binding is asynchronous, so on a fresh bind this runs before onServiceConnected and shows
    // the disabled no-track state until the connection updates the controls.
    updatePlaybackUi() ;
  }

  @Override
  protected void onStop()
  {
    super.onStop() ;

    // The list is saved on stop unless the manager is already saving or expanding it.
    if(playlistExpandable && !Audio456030_PlaylistManager.isSavingOrExpanding(this))
    {// Save playlist state
      savePlaylist() ;
    }

    if(cacheTask != null)
    {
      cacheTask.cancel(true) ;
      cacheTask = null ;
    }

    // Unbinding even when only a bind was requested, then clearing both flags, lets the next
    // onStart bind afresh.
    if(serviceBound || bindRequested)
    {
      unbindService(audioConnection) ;
      serviceBound = false ;
      bindRequested = false ;
    }

    if(audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver) ;
      audioReceiver = null ;
    }
    if(ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver) ;
      ringtoneReceiver = null ;
    }
    if(playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver) ;
      playlistReceiver = null ;
    }

    // Cached views are dropped so the next start looks them up again.
    titleView = null ;
    seekBar = null ;

    stopRefreshSpin() ;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog) ;

    // Fills dialog 2 from the trackInfo fields. Each of artist, album, year, stream status and
    // description has a heading, a divider line and a text view that are hidden together when the
    // value is empty and shown together otherwise; an empty title shows a placeholder.
    if(id == 2)
    {
      if(showingTrackInfo && trackInfoView != null)
      {
        TextView text = trackInfoView.findViewById(R.id.title_text) ;
        if(text != null)
        {
          if(trackInfoTitle == null || trackInfoTitle.length() <= 0)
          {
            text.setText(getString(R.string.track_has_no_title)) ;
          }
          else
          {
            text.setText(trackInfoTitle) ;
          }
        }
        View header_artist = trackInfoView.findViewById(R.id.artist_heading) ;
        View line_artist = trackInfoView.findViewById(R.id.artist_line) ;
        TextView artist = trackInfoView.findViewById(R.id.artist_text) ;
        if(trackInfoArtist == null || trackInfoArtist.length() <= 0)
        {
          if(header_artist != null)
            header_artist.setVisibility(View.GONE) ;
          if(line_artist != null)
            line_artist.setVisibility(View.GONE) ;
          if(artist != null)
            artist.setVisibility(View.GONE) ;
        }
        else
        {
          if(header_artist != null)
            header_artist.setVisibility(View.VISIBLE) ;
          if(line_artist != null)
            line_artist.setVisibility(View.VISIBLE) ;
          if(artist != null)
          {
            artist.setText(trackInfoArtist) ;
            artist.setVisibility(View.VISIBLE) ;
          }
        }
        View album_header = trackInfoView.findViewById(R.id.album_heading) ;
        View album_line = trackInfoView.findViewById(R.id.album_line) ;
        TextView album = trackInfoView.findViewById(R.id.album_text) ;
        if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
        {
          if(album_header != null)
            album_header.setVisibility(View.GONE) ;
          if(album_line != null)
            album_line.setVisibility(View.GONE) ;
          if(album != null)
            album.setVisibility(View.GONE) ;
        }
        else
        {
          if(album_header != null)
            album_header.setVisibility(View.VISIBLE) ;
          if(album_line != null)
            album_line.setVisibility(View.VISIBLE) ;
          if(album != null)
          {
            album.setText(trackInfoAlbum) ;
            album.setVisibility(View.VISIBLE) ;
          }
        }
        View year_header = trackInfoView.findViewById(R.id.year_heading) ;
        View year_line = trackInfoView.findViewById(R.id.year_line) ;
        TextView year = trackInfoView.findViewById(R.id.year_text) ;
        if(trackInfoYear == null || trackInfoYear.length() <= 0)
        {
          if(year_header != null)
            year_header.setVisibility(View.GONE) ;
          if(year_line != null)
            year_line.setVisibility(View.GONE) ;
          if(year != null)
            year.setVisibility(View.GONE) ;
        }
        else
        {
          if(year_header != null)
            year_header.setVisibility(View.VISIBLE) ;
          if(year_line != null)
            year_line.setVisibility(View.VISIBLE) ;
          if(year != null)
          {
            year.setText(trackInfoYear) ;
            year.setVisibility(View.VISIBLE) ;
          }
        }
        View header_shoutcast = trackInfoView.findViewById(R.id.shoutcast_heading) ;
        View line_shoutcast = trackInfoView.findViewById(R.id.shoutcast_line) ;
        TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text) ;
        if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
        {
          if(header_shoutcast != null)
            header_shoutcast.setVisibility(View.GONE) ;
          if(line_shoutcast != null)
            line_shoutcast.setVisibility(View.GONE) ;
          if(shoutcast != null)
            shoutcast.setVisibility(View.GONE) ;
        }
        else
        {
          if(header_shoutcast != null)
            header_shoutcast.setVisibility(View.VISIBLE) ;
          if(line_shoutcast != null)
            line_shoutcast.setVisibility(View.VISIBLE) ;
          if(shoutcast != null)
          {
            shoutcast.setText(trackInfoShoutcast) ;
            shoutcast.setVisibility(View.VISIBLE) ;
          }
        }
        View header_description = trackInfoView.findViewById(R.id.description_heading) ;
        View line_description = trackInfoView.findViewById(R.id.description_line) ;
        TextView description = trackInfoView.findViewById(R.id.description_text) ;
        if(trackInfoDescription == null || trackInfoDescription.length() <= 0)
        {
          if(header_description != null)
            header_description.setVisibility(View.GONE) ;
          if(line_description != null)
            line_description.setVisibility(View.GONE) ;
          if(description != null)
            description.setVisibility(View.GONE) ;
        }
        else
        {
          if(header_description != null)
            header_description.setVisibility(View.VISIBLE) ;
          if(line_description != null)
            line_description.setVisibility(View.VISIBLE) ;
          if(description != null)
          {
            description.setText(trackInfoDescription) ;
            description.setVisibility(View.VISIBLE) ;
            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview) ;
            if(scroll != null)
            {
              // Posted so the scroll runs after the description has been laid out, when the
              // restored offset can be reached.
              scroll.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scroll.scrollTo(0, trackInfoScrollY) ;
                }
              }) ;
            }
          }
        }
      }
    }
    else if(id == 3)
    {
      // Dialog 3 starts the lookup for pendingItem. Live streams get a stream status task on their
      // uri; other tracks get a track info task, reading an asset file descriptor for assets or
      // the uri otherwise. Each task is stored in pendingTask so cancelling can stop it.
      final AudioItem pendingItem = this.pendingItem ;

      if(pendingItem != null)
      {
        if(pendingItem.trackType.isLiveStream())
        {
          // A stream whose uri equals lastBadHtml skips the network lookup and shows the dialog
          // with empty status at once.
          if(hasNewHtml(pendingItem.uri))
          {
            this.pendingItem = pendingItem ;
            TaskCallback.ItemLoadListener callback = new Audio456030ItemLoadListener(this, pendingItem) ;
            StreamStatusTask task = new StreamStatusTask(callback) ;
            pendingTask = task ;
            task.execute(pendingItem.uri) ;
          }
          else
          {
            showTrackInfo(pendingItem, StreamStatus.empty()) ;
          }
        }
        else
        {
          this.pendingItem = pendingItem ;
          TrackInfoCallback callback = new Audio456030TrackInfoCallback(this, pendingItem) ;
          if(pendingItem.isAsset())
          {
            AssetTrackInfoTask task = new AssetTrackInfoTask(callback) ;
            pendingTask = task ;

            try
            {
              String fileName = pendingItem.uri ;
              // Asset paths are relative to the list's folder: folder "music" and uri "a.mp3" open
              // "music/a.mp3"; a null or empty folder opens the uri as is.
              String prefix = playlist != null ? playlist.folder : null ;
              if(prefix != null && !"".equals(prefix))
                fileName = prefix + "/" + fileName ;
              task.execute(getAssets().openFd(fileName));
            }
            catch (IOException e)
            {
              // A missing asset ends the lookup and posts the blank info runnable to the handler
              // instead of showing a dialog from here.
              e.printStackTrace();
              pendingTask = null;
              this.pendingItem = null;
              if (handler != null)
              {
                handler.post(new Audio456030BlankTrackInfo(this, pendingItem));
              }
            }
          }
          else
          {
            MetadataLoadTask task = new MetadataLoadTask(callback) ;
            pendingTask = task ;
            task.execute(pendingItem.uri) ;
          }
        }
      }
      else
      {
        // Without a pending item nothing is looked up and a toast runnable is posted instead.
        if(handler != null)
        {
          handler.post(new Audio456030ToastRunnable(this)) ;
        }
      }
    }
  }

  /**
   * Called when a lookup finishes, possibly from a task callback, so the dialog work is posted to
   * the main-thread handler. It removes the progress dialog, fills the trackInfo fields and shows
   * dialog 2, which onPrepareDialog then populates.
   */
  void showTrackInfo(final AudioItem item, final StreamStatus trackInfo)
  {
    pendingTask = null ;
    pendingItem = null ;

    if(handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3) ;

          String info = "" ;
          // With no status, or the shared empty status, only the title is set and the stream
          // section stays empty. Otherwise the song title follows after two line separators:
          // "Radio" and "Tune" give "Radio", a blank line, then "Tune".
          if(trackInfo == null || trackInfo == StreamStatus.empty())
          {
            trackInfoTitle = item.title ;
          }
          else
          {
            String line_delim = System.getProperty("line.separator") ;

            if(trackInfo.getSongTitle().length() > 0)
              trackInfoTitle = item.title + line_delim + line_delim + trackInfo.getSongTitle() ;
            else
              trackInfoTitle = item.title ;

            // Five lines: online when status is non-zero and offline at 0, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            info = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
              + line_delim + getString(R.string.metadata_current_listeners,
              trackInfo.currentListeners, trackInfo.uniqueListeners)
              + line_delim + getString(R.string.metadata_peak_listeners,
              trackInfo.peakListeners)
              + line_delim + getString(R.string.metadata_max_listeners,
              trackInfo.maxListeners)
              + line_delim + getString(R.string.metadata_bitrate, trackInfo.bitrate) ;
          }
          trackInfoShoutcast = info ;
          // Cleared so those rows hide in dialog 2; this path supplies no artist, album or year.
          trackInfoArtist = "" ;
          trackInfoAlbum = "" ;
          trackInfoYear = "" ;
          trackInfoDescription = item.description ;

          // A new dialog starts at the top; showingTrackInfo makes onPrepareDialog fill it and
          // onSaveInstanceState keep it.
          trackInfoScrollY = 0 ;
          showingTrackInfo = true ;
          showDialog(2) ;
          hasNewHtml(item.uri) ;
        }
      }) ;
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener)
  {
    // The same click listener serves OK and Cancel and tells them apart by the which argument.
    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
  }

  /**
   * Asks before sending the user to the system screen that grants this package permission to
   * modify system settings. The result returns to onActivityResult under request code 50, which
   * retries with the saved type and track.
   */
  private void requestWriteSettingsPermission(final int type, final int trackIndex)
  {
    pendingRequestCode = type ;
    pendingTrackIndex = trackIndex ;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          switch(which)
          {
            case DialogInterface.BUTTON_NEGATIVE:
            {
              pendingRequestCode = -1 ;
              pendingTrackIndex = -1 ;
              break ;
            }
            case DialogInterface.BUTTON_POSITIVE:
            {
              Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS) ;
              writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev686881.app882918")) ;
              startActivityForResult(writeSettingsIntent, 50) ;
              break ;
            }
            default:
            {
              pendingRequestCode = -1 ;
              pendingTrackIndex = -1 ;
            }
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialogInterface)
        {
          pendingRequestCode = -1 ;
          pendingTrackIndex = -1 ;
        }
      });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch(requestCode)
    {
      case 50:
      {
        // Retried only if the permission is now granted and both pending values are set; the retry
        // still passes the storage check in setSoundWithPermission. Without a grant the request is
        // dropped.
        if(canWriteSettings())
        {
          if(pendingRequestCode != -1 && pendingTrackIndex != -1)
          {// Try setting sound again with write permission
            setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
          }
        }
        else
        {
          pendingRequestCode = -1 ;
          pendingTrackIndex = -1 ;
        }
      }
      // Case 50 has no break, so control continues here and the superclass also receives that
      // result.
      default:
      {
        super.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
      {
        // The request code is the sound type sent by setSoundWithPermission. A grant sets the
        // sound for pendingTrackIndex; a denial or an empty result array, as for an interrupted
        // request, does nothing.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // Both pending values are cleared after any result.
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE) ;
        }
        break;
      }
      case 2:
      {
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION) ;
        }
        break;
      }
      case 3:
      {
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM) ;
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }


  /**
   * Background pass over the activity's list that reconciles the cache service's records with the
   * files on disk and with what the audio service is playing. doInBackground returns whether any
   * record changed, and onPostExecute then redraws the rows unless the task was cancelled; onStop
   * cancels it.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio456030 activity ;

    @Override
    protected Object doInBackground(Object[] objects)
    {
      Playlist playlist = activity.playlist ;
      boolean updated = false ;

      if(playlist != null && activity.cacheService != null)
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled() ;
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled() ;

        if(activity.audioService != null)
        {
          boolean service_match = activity.playlist.matches(activity.audioService.getPlaylist()) ;
          // When the service is on another list the current item is AudioItem.empty(), so rows are
          // compared against an empty item instead of the service's.
          AudioItem currentItem = service_match ? activity.audioService.getCurrentItem() : AudioItem.empty() ;

          int count = activity.playlist.size() ;

          // isCancelled is checked before each item, so a cancel ends the pass between items.
          for(int i = 0 ; i < count && !isCancelled() ; i++)
          {
            AudioItem item = activity.playlist.getItem(i) ;
            if(item == null)
              continue ;

            String itemName = item.uri ;
            boolean isNowPlaying = item.isSameAs(currentItem) ;

            if(activity.cacheService.isCached(itemName))
            {
              CacheItem cacheItem = activity.cacheService.getCacheItem(itemName) ;
              // A cached flag is cleared when caching is off or the file is missing.
              if(cacheItem.cached)
              {// Clear the flag when the cached file is gone
                // The file counts as present only when caching is enabled, the record has a
                // non-empty uri and a file exists at its cache path. With caching turned off, each
                // cached flag met in the pass is therefore cleared.
                boolean fileIntegrity = cacheEnabled && (activity.cacheService != null) && (cacheItem.uri != null)
                  && (cacheItem.uri.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.uri))).exists() ;
                if(!fileIntegrity)
                {
                  activity.cacheService.setItemCached(itemName, false) ;
                  updated = true ;
                }
              }
              else if(cacheItem.state == CacheItem.ItemState.DOWNLOADED)
              {
                // A finished download not yet flagged is promoted to cached when its file exists
                // and reset to NONE otherwise; either way the rows need a redraw.
                boolean fileIntegrity = cacheEnabled && (activity.cacheService != null) && (cacheItem.uri != null)
                  && (cacheItem.uri.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.uri))).exists() ;
                if(fileIntegrity)
                  activity.cacheService.setItemCached(itemName, true) ;
                else
                  activity.cacheService.setItemStatus(itemName, CacheItem.ItemState.NONE) ;
                updated = true ;
              }

              CacheItem.ItemState status = cacheItem.state ;
              // With auto download on, a queued downloadable non-stream item is started here.
              if(autoDownload && (status == CacheItem.ItemState.QUEUED))
              {// Start queued downloads
                if(item.isDownloadable() && !item.trackType.isLiveStream())
                {
                  activity.cacheService.downloadFile(item.uri) ;
                }
              }
              else if(status == CacheItem.ItemState.PLAYING || status == CacheItem.ItemState.STREAMING)
              { // Items no longer playing are marked stopped
                // A PLAYING or STREAMING record for an item that is not the service's current
                // item, or while the service plays another list, is set to STOPPED.
                if(!service_match || !isNowPlaying)
                {
                  activity.cacheService.setItemStatus(itemName, CacheItem.ItemState.STOPPED) ;
                  updated = true ;
                }
              }
            }

            // The current track's record follows the service: STREAMING or PLAYING while playing,
            // PAUSED while paused; in any other state continue skips the change flag.
            if(service_match && isNowPlaying)
            {
              if(activity.audioService.isPlaying())
                if(activity.audioService.isStreaming())
                  activity.cacheService.setItemStatus(itemName, CacheItem.ItemState.STREAMING) ;
                else
                  activity.cacheService.setItemStatus(itemName, CacheItem.ItemState.PLAYING) ;
              else if(activity.audioService.isPaused())
                activity.cacheService.setItemStatus(itemName, CacheItem.ItemState.PAUSED) ;
              else
                continue ;
              updated = true ;
            }
          }
        }
        else
        {// The cache service is set up, but the audio service is not
          // Without the audio service only the file checks run; playback states are left as they
          // are.
          int count = activity.playlist.size() ;
          for(int i = 0 ; i < count && !isCancelled() ; i++)
          {
            AudioItem item = activity.playlist.getItem(i) ;
            if(item == null)
              continue ;

            String itemName = item.uri ;

            if(activity.cacheService.isCached(itemName))
            {
              CacheItem cacheItem = activity.cacheService.getCacheItem(itemName) ;
              if(cacheItem.cached)
              {// Clear the flag when the cached file is gone
                boolean fileIntegrity = cacheEnabled && (activity.cacheService != null) && (cacheItem.uri != null)
                  && (cacheItem.uri.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.uri))).exists() ;
                if(!fileIntegrity)
                {
                  activity.cacheService.setItemCached(itemName, false) ;
                  updated = true ;
                }
              }
              else if(cacheItem.state == CacheItem.ItemState.DOWNLOADED)
              {
                boolean fileIntegrity = cacheEnabled && (activity.cacheService != null) && (cacheItem.uri != null)
                  && (cacheItem.uri.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.uri))).exists() ;
                if(fileIntegrity)
                  activity.cacheService.setItemCached(itemName, true) ;
                else
                  activity.cacheService.setItemStatus(itemName, CacheItem.ItemState.NONE) ;
                updated = true ;
              }
            }
          }
        }
      }
      else if(activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService ;
      }

      // The flag is boxed because the raw AsyncTask passes its result as an Object.
      return new Boolean(updated) ;
    }

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected void onPostExecute(Object o)
    {
      Boolean updated = (Boolean)o ;
      if(isCancelled())
        return ;

      if(updated && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter() ;
        if(adapter != null)
          adapter.notifyDataSetChanged() ;
      }
    }
  }
}
