/*
 * An Android activity that lists the tracks of one playlist and drives a bound AudioService
 * through play, pause, previous, next, seek, shuffle and repeat controls. When the track list is
 * expandable, the list is loaded or expanded by Audio456073_PlaylistManager through startService,
 * and the result comes back as a local broadcast to PlaylistManagerReceiver; otherwise it is built
 * at once from resource arrays. onStart binds the player service and registers the receivers, and
 * onStop undoes both. playerConnection then reconciles the activity's playlist with the service's
 * and may start auto-play. Row context menus set ringtone, notification or alarm sounds after a
 * two-step permission flow, share text, run cache actions, or fetch track info for dialogs 2 and
 * 3.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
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

public class Audio456073
  extends MivorioActivity
  implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener
{
  private static boolean firstRun = true;
  /**
   * Shared by every instance of this activity; isParentReachable only asks it whether this
   * activity uses the "material" theme.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Holds the last toolbar background color other than -1 that onToolbarSwatchReady received, and
   * is applied to the music controls bar.
   */
  private int controlsBackgroundColor;
  /**
   * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
   * onSaveInstanceState can store it. Several paths compare it with the no_track string to decide
   * whether a new text may overwrite it.
   */
  private String statusText;
  /**
   * Set from the binder in playerConnection and cleared in onDestroy. Almost every path
   * null-checks it, because the service connects some time after onStart asks for the bind.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Follows the cacheConnection callbacks: true after connect, false after disconnect.
   */
  private boolean audioCacheServiceStarted;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * If a sync task is held here, onStop cancels it and clears the field.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Root view inflated for dialog 2. refreshTrackInfoViews fills it, and onSaveInstanceState reads
   * its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the scroll view in dialog 2. It is saved across recreation, restored
   * by a posted scrollTo, and reset to 0 whenever a new track's info is shown.
   */
  int trackInfoScrollY;
  /**
   * Title, album, artist, year, stream status and description for dialog 2, filled by
   * fillTrackInfo. All six are saved in onSaveInstanceState and read back in onCreate, so a
   * recreated activity shows the same dialog text.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Item whose info is being fetched for progress dialog 3. It is saved as a parcelable, so a
   * recreated activity knows a fetch was under way, and cleared when the fetch ends or is
   * cancelled.
   */
  AudioItem pendingItem;
  /**
   * Running info task. Cancelling dialog 3 or destroying the activity cancels it and clears this
   * field.
   */
  TrackInfoLoader trackInfoLoader;
  /**
   * A live-stream URL equal to this value skips the status fetch in onPrepareDialog and shows
   * empty stream info at once. It is read through isNewHtml and saved across recreation.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a list that must be expanded by the playlist manager;
   * this enables saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both a playlist and the service exist. It is consumed in
   * refreshList or onServiceConnected, whichever first has both.
   */
  private boolean needsPlay;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
   */
  private boolean retaining;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item. It exists only after onCreateOptionsMenu has run with refreshNeeded set,
   * and its action view is replaced by a progress bar while a list is expanding.
   */
  private MenuItem refreshItem;
  /**
   * True while a spinner has been asked for but no refresh item exists yet. onCreateOptionsMenu
   * starts the spinner when the item appears, and the flag is saved across recreation.
   */
  private boolean progressActive;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
   * lists.
   */
  private boolean refreshNeeded;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheListener cacheListener;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * String resource used for the app label in share texts. -1 means not yet chosen, and onCreate
   * then fills in IconResolver's default.
   */
  int appNameResId = -1;
  /**
   * Permission flow state for the context menu. The request code (1 ringtone, 2 notification, 3
   * alarm) and the row index are held while system screens or dialogs are open, and -1 in both
   * means no request is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Both colors are replaced by applyColors during onCreate, before any indicator is drawn.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound is true between onServiceConnected and unbind. serviceBinding marks a bind that
   * is requested but not yet connected. onStart and playTrack check both so that they do not bind
   * twice, and onStop unbinds in either state.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Each of these flags gates one context menu entry in onCreateTrackMenu and its handler in
   * onContextItemSelected. shareMenuEnabled gates the toolbar share item.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Visibility that the blinker applies on its next tick; each tick flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Created when the activity is constructed, so posted runnables run on that thread's looper.
   * Dialog work from the info tasks is posted here.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed, whether
   * or not playback starts, by refreshList or onServiceConnected, whichever first has both a
   * playlist and the service.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service is taken from the binder's serviceRef. The result may be null, and the checks
      // below then skip playlist work.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      refreshPlayerUi();
      isSeekBarLogging();
      // A service paused on this same list makes the elapsed time blink at once, matching what
      // AudioServiceReceiver does for a later Paused broadcast.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }
      if (playlist != null && audioService != null) {
        // A non-empty service list that matches this one replaces the local object, so the
        // activity and the service share the same current index and order. A non-empty list that
        // does not match is left playing, and the local list stays separate. An empty or missing
        // service list is given the local list.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.trackCounter = 0;
            // isCachingEnabled always returns false, so auto-play is switched off here.
            audioService.setAutoPlay(isCachingEnabled());
            isCachingEnabled();
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.trackCounter = 0;
          audioService.setAutoPlay(isCachingEnabled());
        }
        isCachingEnabled();
        // autoPlayTrack from the launching intent outranks needsPlay. Both are consumed here, so a
        // later rebind in onStart does not start playback again. As in refreshList, the track
        // starts only when the service is stopped, or paused on another list.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          needsPlay = false;
        } else if (needsPlay) {
          playTrack(0);
          needsPlay = false;
        }
      }
      // Indicators are redrawn from the persisted modes, so they are correct even when no playlist
      // exists yet.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Reached only once the cache service binds. It switches to the shared cache file and then
      // merges and deletes this activity's own cache file; the merge runs after the switch.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      audioCacheServiceStarted = true;
      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio456073_cache.dat");
      isCachingEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      audioCacheServiceStarted = false;
      // The listener is tied to the connected cache service and is dropped with it.
      cacheListener = null;
      isCachingEnabled();
    }
  };
  // Toggles the current time view while playback is paused
  private Blinker timeBlinker = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each tick applies the current blinkVisible and then flips it, so the time alternates
      // between visible and invisible. stopTimeBlink forces it back to visible.
      if (currentTimeView != null) {
        TextView view;
        int visibility;
        if (blinkVisible) {
          view = currentTimeView;
          visibility = View.VISIBLE;
        } else {
          view = currentTimeView;
          visibility = View.INVISIBLE;
        }
        view.setVisibility(visibility);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Polls the service once a second while it plays. The task reposts itself only while isPlaying
   * is true, so it stops by itself on pause or stop. refreshPlayerUi and the Playing broadcast
   * start it again.
   */
  private Runnable updateProgressTask = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // A position of -1 from the service means none is known. The label then shows 0:00
          // instead of formatting -1.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(updateProgressTask, 1000L);
          }
          return;
        }
        isSeekBarLogging();
      }
    }
  };

  /**
   * The logging and caching switches below return constants.
   */
  private static boolean isPlaybackLogging()
  {
    return true;
  }

  private static boolean isSeekBarLogging()
  {
    return false;
  }

  private static boolean isNowPlayingLogging()
  {
    return true;
  }

  /**
   * Always false, so every setAutoPlay(isCachingEnabled()) call passes false.
   */
  private static boolean isCachingEnabled()
  {
    return false;
  }

  /**
   * Builds the share text for an item: title, then a parenthesised list of the non-empty album,
   * artist and year, then the uri for remote items. The result is wrapped in the listening_to
   * string. Example: title "Song", empty album, artist "Band", year "1999" gives "Song (Band,
   * 1999)". With only a year it gives "Song (1999)". An item with no title falls back to its uri,
   * and a null item gives listening_to of an empty string.
   */
  private String describeItem(AudioItem item)
  {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        int hasAlbum;
        if (album != null && album.length() > 0) {
          hasAlbum = 1;
        } else {
          hasAlbum = 0;
        }
        int hasArtist;
        if (artist != null && artist.length() > 0) {
          hasArtist = 1;
        } else {
          hasArtist = 0;
        }
        int hasYear;
        if (year != null && year.length() > 0) {
          hasYear = 1;
        } else {
          hasYear = 0;
        }
        // With no album, artist or year, the title stands alone without brackets.
        if (hasAlbum != 0 || hasArtist != 0 || hasYear != 0) {
          String details = title + " (";
          StringBuilder builder;
          if (hasAlbum != 0) {
            String withAlbum = details + album;
            // With album "A" and artist "B" this gives "Song (A, B", and the year and the closing
            // bracket are added below.
            details = hasArtist != 0 ? withAlbum + ", " + artist : withAlbum;
            if (hasYear != 0) {
              builder = new StringBuilder();
              builder.append(details);
              details = ", ";
              details = builder.append(details).append(year).toString();
            }
          } else if (hasArtist == 0) {
            // Only a year: "Song (" plus the year, for example "Song (1999".
            if (hasYear != 0) {
              builder = new StringBuilder();
              details = builder.append(details).append(year).toString();
            }
          } else {
            details = details + artist;
            if (hasYear != 0) {
              builder = new StringBuilder();
              builder.append(details);
              details = ", ";
              details = builder.append(details).append(year).toString();
            }
          }
          title = details + ")";
        }
        // For remote items a space and the uri follow the title. The space is left out when the
        // title is empty, which the outer check has already ruled out.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * First step of setting a sound. The pending pair is stored before any dialog, so that the
   * dialog callbacks, onRequestPermissionsResult and onActivityResult can see it. Without storage
   * permission the request is sent, after a rationale dialog if the system asks for one, and the
   * request code is reused as the permission request code so that the result maps back to the
   * sound type. With permission, request codes 1 to 3 go straight to setRingtone.
   */
  private void setSoundWithPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
              // Every path other than a request
              // clears the pending pair, so a later grant cannot apply to an old row.
              case DialogInterface.BUTTON_NEGATIVE:
                {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  return;
                }
              case DialogInterface.BUTTON_POSITIVE:
                // The request uses the code stored at entry, so onRequestPermissionsResult gets 1,
                // 2 or 3.
                ActivityCompat.requestPermissions(Audio456073.this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                return;
              default:
                {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  return;
                }
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // No rationale needed: the request goes out directly. The pending pair stays set until
      // onRequestPermissionsResult clears it.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    int type;
    switch (requestCode) {
      case 1:
        setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        type = RingtoneManager.TYPE_NOTIFICATION;
        setRingtone(trackIndex, type);
        break;
      case 3:
        type = RingtoneManager.TYPE_ALARM;
        setRingtone(trackIndex, type);
        break;
      // Codes other than 1 to 3 set nothing but still clear the pending pair below.
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager to read the saved JSON list, passing the maximum age of the saved
   * file. onCreate passes one day, or 0 while track info is shown or being fetched; onRestart
   * passes one day. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
   * and the latter makes PlaylistManagerReceiver expand the list from resources.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev686881.app882918.Audio456073.PlaylistManager.action.LOAD", null, this, Audio456073_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.FILENAME", "Audio456073_playlist.json");
    intent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * With stream info, the title becomes the item title, two line separators, then the stream name,
   * followed by five status lines. With null info, or the instance returned by StreamStatus.empty()
   * (compared by reference), only the title is set and the status text is empty. Artist, album and
   * year are always cleared, so onPrepareDialog hides those rows.
   */
  private void fillTrackInfo(AudioItem item, StreamStatus info)
  {
    String shoutcast;
    if (info != null && info != StreamStatus.empty()) {
      String separator = System.getProperty("line.separator");
      // Example: item title "Radio" and song title "Tune" give "Radio", two line separators, then
      // "Tune". An empty song title leaves just "Radio".
      trackTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    } else {
      trackTitle = item.title;
      shoutcast = "";
    }
    trackShoutcast = shoutcast;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  // Ends the pending track-info request, as showTrackInfo does first
  void finishTrackInfoRequest()
  {
    trackInfoLoader = null;
    pendingItem = null;
  }

  // Dialog 2 opens scrolled to the top for a new track
  void prepareTrackInfoDialog()
  {
    trackInfoScrollY = 0;
  }

  /**
   * Ends the pending request at once, then posts the dialog work to the handler so that it runs on
   * the handler's thread after the current message.
   */
  void showTrackInfo(final AudioItem item, final StreamStatus info)
  {
    trackInfoLoader = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed, not just dismissed, so the next showDialog(3) creates
          // it again with fresh listeners.
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          // This must be set before showDialog(2), because refreshTrackInfoViews, run from
          // onPrepareDialog, fills the views only while showingTrackInfo is true.
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL resets the icon and uses the inactive color. SHUFFLE keeps the current icon and
   * uses the active color. Any other mode resets the icon, applies the inactive color and returns
   * early.
   */
  private void updateShuffleIndicator(Playlist.PlaylistMode mode)
  {
    ImageButton button = findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the local list and, if bound, to the service's list, then redraws
   * the indicator and persists the mode. Turning shuffle on always reshuffles the local list.
   */
  private void setShuffleMode(Playlist.PlaylistMode mode, String message)
  {
    if (playlist != null) {
      playlist.playlistMode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.playlistMode = mode;
      // The service list is reshuffled only when no local list exists or its order differs from
      // the local one, so a list whose order already matches is not reshuffled.
      if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // The persisted mode is what getPlaylistMode, the indicators and the options menu read
        // back. commit writes synchronously, so the value is stored before any of them runs.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    // Menu paths pass null, so only the on-screen shuffle button produces a toast.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the repeat icon in the inactive color. ONE_TRACK shows the repeat-one icon in the
   * active color. ALL_TRACKS shows the repeat icon in the active color. Any other mode shows the
   * repeat icon in the inactive color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // This colorPrimary filter is replaced by the active-color filter set after the switch.
          view.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service is updated first, then the local list, the indicator and the stored REPEAT_MODE
   * value, which getRepeatMode reads back.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the button constant. The
   * cancel listener covers back presses and touches outside the dialog.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Pause shows only while playing this playlist, so only one of play and pause takes
   * the slot.
   */
  private void updatePlayButtons(boolean playing)
  {
    int showPause;
    if (playing && isPlayingCurrentPlaylist()) {
      showPause = 1;
    } else {
      showPause = 0;
    }
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause != 0) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause != 0) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False when the cache service is not bound or the name is null or empty. Otherwise the file is
   * checked at the path the cache service gives for the name.
   */
  private boolean isCachedFileExisting(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
  }

  /**
   * A null URL counts as not new. Any other URL is new unless it equals lastBadHtml.
   */
  private boolean isNewHtml(String url)
  {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Used when the app may not change system settings. The pending pair is kept while the system
   * write-settings screen for this package is open under request code 50. onActivityResult then
   * continues with setSoundWithPermission if the permission was granted. Negative, other buttons
   * and cancel clear the pair.
   */
  private void requestWriteSettings(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              return;
            }
          case DialogInterface.BUTTON_POSITIVE:
            {
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:com.mivorio.dev686881.app882918"));
              startActivityForResult(intent, 50);
              return;
            }
          default:
            {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              return;
            }
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Hands the loaded playlist to the service, keeping the current track if the service plays the same list
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.sync();
        // Callers have already stored newPlaylist in playlist, so this compares the service's list
        // with the new one. When they are equal, only the player state is copied over. A different
        // list that does not match makes the method return, leaving the service's list in place.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's index is kept only if its item is the track the service is playing.
          // Otherwise the track is searched in the new list, first as an item and then by uri.
          // Example: the service plays the item with uri U, and the new list holds U at index 4,
          // so the new list's current index becomes 4.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index not found (-1) leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      // Reached when the service has no list, or its list is equal to or matches the new one.
      audioService.setPlaylist(newPlaylist);
      audioService.trackCounter = 0;
    }
  }

  /**
   * One Toast is reused, so rapid messages replace the text instead of queueing.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * color -1 means the active color is taken from the primary color of the toolbar theme. If there
   * is no such theme, activeColor keeps its previous value. The inactive color is the theme's
   * secondary color for that active color, or the active color itself when there is no theme.
   * onCreate calls this with -1, and onToolbarSwatchReady with the swatch text color.
   */
  private void applyColors(int color)
  {
    if (color == -1) {
      int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainThemeAttributes(this, themeId));
        activeColor = color;
      }
    } else {
      activeColor = color;
    }
    inactiveColor = activeColor;
    int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeAttributes(this, themeId), activeColor);
    }
    ImageView playView = findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(activeColor);
    }
    TextView timeCurrentView = findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(activeColor);
    }
    ImageView prevView = findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start in the inactive color. updateShuffleIndicator and
    // updateRepeatIndicator recolor them from the current modes.
    ImageView shuffleView = findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(activeColor);
    }
  }

  /**
   * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
   * stream, and a phone for TYPE_RINGTONE. Each failure shows a long toast. The work itself
   * is done in SetRingtoneService, which reports back through SetRingtoneReceiver.
   */
  private void setRingtone(int trackIndex, int type)
  {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The item, the playlist folder and the sound type go to SetRingtoneService as extras.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev686881.app882918.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev686881.app882918.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev686881.app882918.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * The view is looked up once and cached. If it is still missing the text is dropped.
   */
  private void setTotalTime(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * The local index is set even when nothing is started. The service is used only if the adapter
   * holds an item at trackIndex. Starting the service before binding lets playback outlive the
   * unbind in onStop.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      // The index is stored even when the row has no item or the service is not bound, so the list
      // still shows the chosen row as current.
      playlist.setCurrentIndex(trackIndex);
    }
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.trackCounter = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev686881.app882918.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Clearing the cached title view makes the next refreshPlayerUi call fill the title with the
      // service's now-playing text.
      titleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        // When the service is not bound yet, the bind is made here and onServiceConnected
        // refreshes the UI, so the method returns without calling refreshPlayerUi.
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerUi();
    }
  }

  private void setCurrentTime(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Yields "audio_event".
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted. Any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type)
  {
    int nameId;
    if (type != RingtoneManager.TYPE_ALARM) {
      switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
          nameId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          nameId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }
    } else {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }

  /**
   * statusText is always updated, so onSaveInstanceState stores the latest title even when the
   * view has not been found yet.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Asks the playlist manager to build the list from the resource arrays and save it as JSON
   * afterwards. The list header (path, source, modes and id) is published through the manager's
   * static setCurrentPlaylist before the service starts, so the manager can read it. The refresh
   * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev686881.app882918.Audio456073.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio456073_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.path = "Audio456073/playlist_882918_686881_456073";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.playlistMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio456073_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456073_track_files);
    intent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456073_track_titles);
    intent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456073_track_descriptions);
    intent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456073_track_types);
    intent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.FILENAME", "Audio456073_playlist.json");
    intent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls to
   * the row stored by saveListState and resolves any pending auto-play.
   */
  private void refreshList()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio456073));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      // The launch track starts only if the service is stopped, or paused on another list. A
      // service that is playing, or paused on this list, is left alone. Either way autoPlayTrack
      // is consumed here.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // With no request pending the method returns before needsPlay is touched. Otherwise track
        // 0 starts under the same rule, and needsPlay is cleared below.
        if (!needsPlay) {
          return;
        }
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      needsPlay = false;
    }
  }

  /**
   * Preferences shared under a fixed name that hold REPEAT_MODE and PLAYLIST_MODE. The list scroll
   * position goes to getPreferences, which is private to this activity.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev686881.app882918.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads the stored repeat mode, which defaults to OFF when the key is absent; valueOf throws if
   * the stored text is not a RepeatMode name. Only without preferences does the order local
   * playlist, then service, then OFF apply.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode repeatMode;
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    if (repeatMode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
   */
  private Playlist.PlaylistMode getPlaylistMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.PlaylistMode mode;
    if (preferences != null) {
      mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.playlistMode;
      }
      if (audioService != null) {
        return audioService.getPlaylistMode();
      }
      mode = Playlist.PlaylistMode.SEQUENTIAL;
    }
    return mode;
  }

  private void saveListState()
  {
    if (layoutManager != null) {
      // The first fully visible row is stored. NO_POSITION, for example with an empty list, is
      // stored as 0, and refreshList scrolls back to this row.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Despite the name, this checks only that the service holds a list matching this one. It is true
   * while that list is paused or stopped too, and false while unbound.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Before API 23 no runtime grant exists for writing settings, so the answer is true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as a phone.
   */
  private boolean hasPhone()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * With a refresh item present the spinner starts at once and nothing is deferred. Without one,
   * progressActive remembers the request, so onCreateOptionsMenu can start the spinner later.
   */
  private void startRefreshAnimation()
  {
    boolean startWhenReady;
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
      startWhenReady = false;
    } else {
      startWhenReady = true;
    }
    progressActive = startWhenReady;
  }

  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void stopRefreshAnimation()
  {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, null);
    }
    progressActive = false;
  }

  /**
   * The seek bar is looked up again on every call, because onStop clears it. While the service
   * holds this list, the bar, times and title follow the service. Otherwise every control is reset
   * to the no-track state and the rows are redrawn.
   */
  private void refreshPlayerUi()
  {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when nothing useful is shown: no cached view, no text, or
          // the no_track text. A live error or custom title set by a broadcast is kept.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String time;
          if (position != -1) {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = audioService.getDuration();
          // A duration of -1 means unknown and is shown as 0:00.
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // Polling starts only while playing. A paused track shows its fixed position.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(updateProgressTask, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only changes made by the user seek, and only while the service holds this list.
            // Progress set by code, such as the polling task, does not seek.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void savePlaylistState()
  {
    Intent intent = new Intent("com.mivorio.dev686881.app882918.Audio456073.PlaylistManager.action.SAVE", null, this, Audio456073_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.FILENAME", "Audio456073_playlist.json");
    Audio456073_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startTimeBlink()
  {
    if (timeBlinker != null) {
      timeBlinker.start();
    }
  }

  private void stopTimeBlink()
  {
    if (timeBlinker != null && currentTimeView != null) {
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  @Override
  public final void onTrackClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry uses the row position as its item id and the action as its group id, matching
   * onContextItemSelected. A row without an item gets a generic header and no info entry, but the
   * sound and share entries are still added.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires telephony, which hasPhone reports.
      if (ringtoneEnabled && hasPhone()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio456073_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isTheme(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code of the write-settings screen opened by requestWriteSettings. When the
    // grant arrived and a request is pending, the flow goes on to the storage permission step.
    // Without the grant the pending pair is dropped. super still receives every result.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Routes the control buttons. Play, pause and stop do nothing while the service is unbound.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play always hands the local list to the service and starts the current index, or 0
          // without a list, with player type 0.
          audioService.setPlaylist(playlist);
          audioService.trackCounter = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev686881.app882918.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return;
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return;
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return;
        }
      } else {
        if (id == R.id.prev) {
          // With the service on this list, previous and next go to the service. Otherwise only the
          // local current index moves and the rows are redrawn, and nothing plays.
          if (isPlayingCurrentPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next) {
          if (isPlayingCurrentPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null) {
            playlist.next(Playlist.AdvanceType.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle) {
          // The persisted mode decides the toggle: SEQUENTIAL turns shuffle on, and any other mode
          // turns it off.
          if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat) {
          // Each press advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
          // for each step.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              return;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              return;
            default:
              return;
          }
        }
      }
    }
  }

  /**
   * The item id is the track index, and -1 means no item. The group id selects the action. Groups
   * 1 to 4 and 6 come from onCreateTrackMenu. Groups 11 to 19 are handled here but are not
   * added by that method. Any group not handled goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != -1) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        Intent intent = null;
        int changed = 0;
        // A break out of this labelled switch lands on the return true after the outer if-else, so
        // disabled entries and failed checks still count as handled.
        groups: switch (groupId) {
          case 1:
            if (ringtoneEnabled) {
              // When the settings grant is already present, the flow moves to the storage
              // permission step; otherwise the write-settings dialog comes first. The request code
              // fixes the sound type.
              if (canWriteSettings()) {
                setSoundWithPermission(1, itemId);
                return true;
              }
              requestWriteSettings(1, itemId);
              return true;
            }
            break;
          case 2:
            if (notificationEnabled) {
              if (canWriteSettings()) {
                setSoundWithPermission(2, itemId);
                return true;
              }
              requestWriteSettings(2, itemId);
              return true;
            }
            break;
          case 3:
            if (alarmEnabled) {
              if (canWriteSettings()) {
                setSoundWithPermission(3, itemId);
                return true;
              }
              requestWriteSettings(3, itemId);
              return true;
            }
            break;
          case 4:
            if (shareEnabled) {
              int errorId;
              if (playlist != null) {
                // The share text comes from describeItem, or from the app label when that text is
                // empty. A missing item or playlist only shows a toast.
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                  String description = describeItem(selectedItem);
                  String shareText = description.length() == 0
                      ? getString(R.string.listening_to, IconResolver.getLabel(this, appNameResId)) : description;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
                } else {
                  errorId = R.string.error_could_not_get_selected_item;
                  Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                }
              } else {
                errorId = R.string.error_no_playlist;
                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
              }
              if (intent != null) {
                startActivity(intent);
                return true;
              }
            }
            break;
          default:
            {
              Intent cacheIntent;
              Intent playerIntent;
              switch (groupId) {
                case 11:
                  if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                      // Download that plays when done. The PLAY intent carries the row index, the
                      // list id, the manager's action prefix, the title and a pending intent that
                      // reloads the saved JSON list. Each pending intent gets a new request code
                      // from NotificationIdGenerator, so it does not replace one made earlier.
                      int requestCode = NotificationIdGenerator.next();
                      Playlist currentPlaylist = playlist;
                      String title = selectedItem.title;
                      Intent playIntent = new Intent("com.mivorio.dev686881.app882918.audio.action.PLAY", null, this, AudioService.class);
                      playIntent.putExtra("com.mivorio.dev686881.app882918.extra.TRACK_INDEX", itemId);
                      playIntent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYER_TYPE", 0);
                      if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYLIST_ID", currentPlaylist.id);
                      }
                      playIntent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYLIST_MANAGER_PREFIX", Audio456073_PlaylistManager.getActionPrefix());
                      if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev686881.app882918.extra.TITLE", title);
                      }
                      Intent loadIntent = Audio456073_PlaylistManager.createLoadIntent(this, "Audio456073_playlist.json");
                      playIntent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
                      PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                      if (autoplayIntent != null) {
                        // A bound cache service is called directly. Otherwise the cache service is
                        // started with the same data as DOWNLOAD extras. Both paths break out of
                        // the inner switch and end at the handled return below.
                        if (audioCacheService != null) {
                          audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                          break;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev686881.app882918.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                        break;
                      }
                      Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                      return true;
                    }
                  }
                  break groups;
                case 12:
                  if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                      // Plain download without auto-play, sent directly to a bound cache service
                      // or else by starting it. Live streams and items that cannot be downloaded
                      // are skipped.
                      if (audioCacheService != null) {
                        audioCacheService.downloadFile(selectedItem.uri);
                        return true;
                      }
                      cacheIntent = new Intent("com.mivorio.dev686881.app882918.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      cacheIntent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", selectedItem.uri);
                      cacheIntent.putExtra("com.mivorio.dev686881.app882918.extra.AUTOPLAY", false);
                      startService(cacheIntent);
                      return true;
                    }
                  }
                  break groups;
                case 13:
                  // Cancelling needs a bound cache service. Without one nothing happens, yet the
                  // entry still counts as handled.
                  if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                      audioCacheService.cancelDownload(selectedItem.uri);
                      return true;
                    }
                  }
                  break groups;
                case 14:
                case 15:
                  // Both groups play the row through playTrack.
                  playTrack(itemId);
                  break;
                case 16:
                  // Pause applies only when the selected row is the service's current track in
                  // this same playlist. Any other row falls through without effect. Stop below
                  // follows the same rule.
                  if (audioService != null && playlist != null
                      && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.trackCounter = 0;
                    audioService.setAutoPlay(false);
                    playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                    return true;
                  }
                  break groups;
                case 17:
                  if (audioService != null && playlist != null
                      && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.trackCounter = 0;
                    audioService.setAutoPlay(false);
                    playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                    return true;
                  }
                  break groups;
                case 18:
                  if (audioService != null && playlist != null) {
                    // On the current track of this list the service seeks to 0. In every case the
                    // cache service, when bound, resets the download progress for the row's uri.
                    // The rows are redrawn only when something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                      audioService.trackCounter = 0;
                      audioService.setAutoPlay(false);
                      audioService.seekTo(0);
                      if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.getUri(itemId), 0);
                      }
                      changed = 1;
                    } else if (audioCacheService != null) {
                      audioCacheService.setDownloadProgress(playlist.getUri(itemId), 0);
                      changed = 1;
                    }
                    if (changed != 0) {
                      RecyclerView.Adapter adapter = recyclerView.getAdapter();
                      if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                      }
                    }
                  }
                  break groups;
                case 19:
                  if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                      // Deleting goes directly to a bound cache service, or else starts it with a
                      // DELETE intent.
                      if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(selectedItem.uri);
                        return true;
                      }
                      cacheIntent = new Intent("com.mivorio.dev686881.app882918.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                      cacheIntent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", selectedItem.uri);
                      startService(cacheIntent);
                      return true;
                    }
                  }
                  break groups;
                default:
                  return super.onContextItemSelected(item);
              }
              // Groups 11 and 14/15 reach here, and count as handled. The break-groups paths skip
              // this and return true below.
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              return true;
            }
        }
      } else if (playlist != null) {
        // Group 6 only records the item and shows progress dialog 3. onPrepareDialog then starts
        // the matching info task.
        AudioItem selectedItem = playlist.getItem(itemId);
        if (selectedItem != null) {
          selectedItem.trackType.isLiveStream();
          pendingItem = selectedItem;
          showDialog(3);
        }
      }
      return true;
    }
    // An item id of -1 means the entry has no row, so it goes to the superclass.
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio456073_activity_title);
    // The music controls are inflated from a stub. If inflation yields nothing, the stub is
    // hidden.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated root keep its own id from the layout, which
      // onToolbarSwatchReady looks up.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // The recycler view is required: later code calls it without a null check.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameResId == -1) {
      appNameResId = IconResolver.getDefaultSourceId(this);
    }
    boolean gettingTrackInfo;
    if (savedInstanceState != null) {
      // Track info counts as in progress when dialog 2 was showing or a fetch item was saved. That
      // choice sets the maximum age passed to loadPlaylist below.
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        gettingTrackInfo = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // The auto-play index is read on every creation, including recreation after rotation.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    needsPlay = false;
    // If the manager is not already loading or expanding, this instance starts its own work. An
    // expandable list is loaded by the service. Otherwise the list is built here from the resource
    // arrays, with the stored modes and the class name as id, and shown at once.
    if (!Audio456073_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio456073_track_types, R.array.Audio456073_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio456073/playlist_882918_686881_456073";
        Playlist.Builder loaded = builder.addTracks(this, R.array.Audio456073_track_files, R.array.Audio456073_track_titles,
            R.array.Audio456073_track_descriptions, R.array.Audio456073_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.playlistMode = getPlaylistMode();
        loaded.repeatMode = getRepeatMode();
        loaded.id = getClass().getName();
        playlist = loaded.build();
        refreshList();
      }
    } else {
      // The manager is still busy from an earlier instance, and its result arrives by broadcast
      // once onStart registers the receiver. A restored instance already has its flags from the
      // bundle, so they are computed only on a fresh start.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio456073_track_types, R.array.Audio456073_track_files);
      }
      if (Audio456073_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Hardware volume keys then control the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
    // Colors come from the theme until onToolbarSwatchReady supplies the swatch color.
    applyColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id) {
      case 2:
        // Dialog 2 shows track info. Its view is kept in trackInfoView for refreshTrackInfoViews
        // and onSaveInstanceState, and OK or cancel clears showingTrackInfo, so a recreated
        // activity does not reopen it.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).create();
      case 3:
        {
          // Dialog 3 is the indeterminate wait while info loads. Cancelling it stops the running
          // task and removes the dialog, so the next request builds a fresh one.
          ProgressDialog dialog = new ProgressDialog(this);
          dialog.setMessage(getString(R.string.getting_track_info));
          dialog.setIndeterminate(true);
          dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
              if (trackInfoLoader != null) {
                trackInfoLoader.cancel(true);
                trackInfoLoader = null;
                pendingItem = null;
                removeDialog(3);
              }
            }
          });
          return dialog;
        }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is forced into the toolbar with its icon. When sharing is off, the item is
    // removed.
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable lists. A spinner that was asked for before the
    // menu existed starts now.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressActive) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // A running info task is cancelled and the service reference dropped, so no callback works on
    // this destroyed activity.
    if (trackInfoLoader != null) {
      trackInfoLoader.cancel(true);
      trackInfoLoader = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Playlist.PlaylistMode mode;
    Playlist.RepeatMode repeatMode;
    // handled 0 sends the item on to the superclass, whose result is returned. The shuffle items
    // apply their mode but still set 0.
    int handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // This item always shows the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = 1;
        break;
      case R.id.refresh:
        {
          saveListState();
          expandPlaylist();
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          handled = 1;
          break;
        }
      case R.id.repeat_mode_all:
        // Repeat items need a loaded list. Without one they are passed on unhandled.
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = 1;
          break;
        }
        handled = 0;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = 1;
          break;
        }
        handled = 0;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = 1;
          break;
        }
        handled = 0;
        break;
      case R.id.share:
        {
          String text = "";
          // A service with a track supplies the share text, its now-playing text and, for a remote
          // item, the uri, even when it plays another list. Otherwise the local current item is
          // described. An empty result becomes listening_to with the app label.
          if (audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
              text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote()) {
              if (text.length() > 0) {
                text = text + " ";
              }
              text = text + currentItem.uri;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeItem(playlist.getCurrentItem());
          }
          String shareText = text.length() == 0 ? getString(R.string.listening_to, IconResolver.getLabel(this, appNameResId)) : text;
          Intent intent = new Intent("android.intent.action.SEND");
          intent.setType("text/plain");
          intent.putExtra("android.intent.extra.TEXT", shareText);
          startActivity(intent);
          handled = 1;
          break;
        }
      case R.id.shuffle_mode_off:
        mode = Playlist.PlaylistMode.SEQUENTIAL;
        setShuffleMode(mode, null);
        handled = 0;
        break;
      case R.id.shuffle_mode_on:
        mode = Playlist.PlaylistMode.SHUFFLE;
        setShuffleMode(mode, null);
        handled = 0;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = 1;
        break;
      default:
        handled = 0;
        break;
    }
    if (handled == 0) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The scroll position is saved whenever the activity leaves the foreground, so refreshList can
    // restore it.
    saveListState();
    retaining = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      refreshTrackInfoViews();
    } else if (id == 3) {
      // For a live stream, a URL other than lastBadHtml starts a stream status task, while the
      // same URL shows empty stream info at once. Other items load tags: assets from an opened
      // file descriptor, everything else by uri. Each task gets a callback tied to this activity
      // and the item.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.trackType.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            TaskCallback.ItemLoadListener streamListener = new Audio456073ItemLoadListener(this, item);
            StreamStatusTask shoutcastLoader = new StreamStatusTask(streamListener);
            trackInfoLoader = shoutcastLoader;
            shoutcastLoader.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamStatus.empty());
          return;
        }
        pendingItem = item;
        TrackInfoCallback fileListener = new Audio456073TrackInfoCallback(this, item);
        if (item.isAsset()) {
          AssetTrackInfoTask assetLoader = new AssetTrackInfoTask(fileListener);
          trackInfoLoader = assetLoader;
          try {
            String url = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // An asset path is the playlist folder plus "/" plus the uri. Example: folder "music"
            // and uri "a.mp3" give "music/a.mp3". A null or empty folder leaves the uri as it is.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoLoader = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Audio456073BlankTrackInfo(this, item));
            }
            return;
          }
        }
        MetadataLoadTask remoteLoader = new MetadataLoadTask(fileListener);
        trackInfoLoader = remoteLoader;
        remoteLoader.execute(new String[] { item.uri });
        return;
      }
      // With no pending item, for example a progress dialog restored without one, the dialog is
      // removed and the failure toast shown. This is posted so it runs after the current show
      // completes.
      if (handler != null) {
        handler.post(new Audio456073ToastRunnable(this));
      }
    }
  }

  /**
   * Copies the track fields into the views of dialog 2 while it shows; onPrepareDialog runs it
   * each time the dialog is shown.
   */
  void refreshTrackInfoViews()
  {
      // Every optional row is hidden when its text is empty, so the dialog shows no empty
      // headings.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll offset is restored in a posted runnable, so it runs after the new
            // text has been laid out. It is restored only when a description is shown.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
  }

  /**
   * Checks the submenu entries that match the persisted shuffle and repeat modes. Any unknown
   * repeat mode checks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    int trackIndex;
    int type;
    switch (requestCode) {
      case 1:
        // Only the track index comes from the pending state. The type is fixed by the request
        // code: 1 gives TYPE_RINGTONE, 2 TYPE_NOTIFICATION and 3 TYPE_ALARM.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          trackIndex = pendingTrackIndex;
          type = RingtoneManager.TYPE_RINGTONE;
          setRingtone(trackIndex, type);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          trackIndex = pendingTrackIndex;
          type = RingtoneManager.TYPE_NOTIFICATION;
          setRingtone(trackIndex, type);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          trackIndex = pendingTrackIndex;
          type = RingtoneManager.TYPE_ALARM;
          setRingtone(trackIndex, type);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending pair is cleared for every request code, including codes passed to the
    // superclass.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable lists react. An EXPANDED status expands again from resources, SAVED reloads
    // the saved list with a maximum age of one day, and any other status does nothing.
    if (playlistExpandable) {
      AdHelper.resetAdTimer();
      PlaylistStatus status = Audio456073_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being retained across a configuration change; onPause resets the
    // flag.
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read live from dialog 2. When the dialog is not showing it is not
    // written, and onCreate then reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    outState.putBoolean("StartProgressWhenActionReady", progressActive);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds with a START intent only when neither bound nor binding. BIND_AUTO_CREATE creates the
    // service for the time of the bind, and playTrack starts it separately, so playback can
    // outlive the unbind.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev686881.app882918.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev686881.app882918.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only when its field is null. onStop unregisters and clears them,
    // so each start/stop pair registers each receiver once.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app882918.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev686881.app882918.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev686881.app882918.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev686881.app882918.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev686881.app882918.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app882918.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev686881.app882918.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app882918.Audio456073.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev686881.app882918.Audio456073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev686881.app882918.Audio456073.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev686881.app882918.Audio456073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev686881.app882918.Audio456073.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Before the service connects this shows the no-track state. onServiceConnected then refreshes
    // again with real data.
    refreshPlayerUi();
  }

  /**
   * The playlist is saved unless a save is already running. Unbinding happens when bound or while
   * the bind is pending. The view caches are cleared so the next start looks them up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Audio456073_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistState();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // With the receivers unregistered, broadcasts that arrive while the activity is stopped are
    // not handled, and onStart builds the receivers again.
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
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    // A background of -1 leaves the controls bar color unchanged. applyColors then derives the
    // button colors from the text color, or from the theme when that is -1 too.
    if (backgroundColor != -1) {
      controlsBackgroundColor = backgroundColor;
      LinearLayout layout = findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev686881.app882918.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev686881.app882918.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev686881.app882918.Audio456073.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      int updateService = 1;
      if (loaded) {
        // Decided before the playlist field is replaced. The service gets the new list only when
        // it exists and either has no playlist or plays the same list as the old one. Because
        // updateService is 0 whenever audioService is null, the dereference below cannot hit
        // null.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          updateService = 0;
        }
        // The modes come from preferences, so the incoming list takes the user's stored shuffle
        // and repeat settings, not the ones saved inside it.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode mode = getPlaylistMode();
        Playlist loadedPlaylist = Audio456073_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = mode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          // After a load the list is saved again through the manager. The expanded branch below
          // skips this, because expandPlaylist already asked the manager to save after expanding.
          savePlaylistState();
          if (updateService != 0) {
            audioService.setPlaylist(playlist);
            audioService.trackCounter = 0;
          }
          isPlaybackLogging();
          refreshPlayerUi();
          isSeekBarLogging();
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
          isCachingEnabled();
        }
        return;
      }
      // When no saved list could be loaded, it is rebuilt from the resource arrays.
      if ("com.mivorio.dev686881.app882918.Audio456073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev686881.app882918.Audio456073.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          updateService = 0;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode mode = getPlaylistMode();
        Playlist expandedPlaylist = Audio456073_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = mode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          if (updateService != 0) {
            audioService.setPlaylist(playlist);
            audioService.trackCounter = 0;
          }
          isCachingEnabled();
        }
        // The spinner stops after an expansion even when the manager returned no list.
        stopRefreshAnimation();
        return;
      }
      if (!"com.mivorio.dev686881.app882918.Audio456073.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev686881.app882918.Audio456073.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusExtra = intent.getStringExtra("com.mivorio.dev686881.app882918.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          // valueOf throws on a string that is not a PlaylistStatus name. A missing status
          // extra is ignored. Only ERROR_EXPANDING has an effect: it ends the refresh spinner that
          // expandPlaylist started.
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isCachingEnabled();
    }
  }

  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service holds this activity's list. While unbound this
      // check is false too.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev686881.app882918.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.STATE");
        intent.getIntExtra("com.mivorio.dev686881.app882918.extra.PLAYER_TYPE", 0);
        // valueOf throws when the state extra is missing or not a PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Preparing already shows the pause button and a zeroed position, before playback
            // begins.
            updatePlayButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayButtons(false);
            stopTimeBlink();
            // On Stopped the title is blanked unless it already shows no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            {
              isPlaybackLogging();
              // Playing goes through refreshPlayerUi, which sets duration and position and
              // restarts the once-a-second polling.
              refreshPlayerUi();
              updatePlayButtons(true);
              stopTimeBlink();
              break;
            }
          case Paused:
            updatePlayButtons(false);
            startTimeBlink();
            break;
          default:
            break;
        }
        // Rows are redrawn after every state change, because the adapter marks the current row by
        // the playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev686881.app882918.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra defaults to 0 when absent.
          int position = intent.getIntExtra("com.mivorio.dev686881.app882918.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
          return;
        }
        isSeekBarLogging();
        return;
      }
      if ("com.mivorio.dev686881.app882918.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        isNowPlayingLogging();
        String nowPlaying = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.NOW_PLAYING_TEXT");
        // A missing or empty text shows no_track. A non-empty text that arrives while the service
        // is stopped and a title other than no_track is shown becomes blank. Example: after stop,
        // a late "Artist - Song" leaves the title empty.
        if (nowPlaying != null && nowPlaying.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }
      if (!"com.mivorio.dev686881.app882918.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev686881.app882918.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist items in line with the player and the cache settings
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Activity whose playlist and services the task reads from the background thread. It must be
     * set before execute.
     */
    Audio456073 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // Work happens only with a playlist and a bound cache service. The loop stops at the next
      // item once the task is cancelled.
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean keepCached = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another list, an empty item stands in as current, so no row is
          // treated as the one playing.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.audioCacheService.isCached(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                // An entry marked cached is unmarked when caching is off or its file is gone. A
                // downloaded entry not yet marked becomes cached if caching is on and the file
                // exists. Otherwise its state goes back to NONE.
                if (cacheItem.cached) {
                  if (!(keepCached && activity.isCachedFileExisting(cacheItem.uri))) {
                    activity.audioCacheService.setItemCached(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                  if (keepCached && activity.isCachedFileExisting(cacheItem.uri)) {
                    activity.audioCacheService.setItemCached(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.ItemState.NONE);
                  }
                  changed = true;
                }
                CacheItem.ItemState state = cacheItem.state;
                // With auto-download on, queued entries are downloaded unless the item is a live
                // stream or cannot be downloaded. A PLAYING or STREAMING entry for a row that is
                // not current is set to STOPPED.
                if (autoDownload && state == CacheItem.ItemState.QUEUED) {
                  if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if ((state == CacheItem.ItemState.PLAYING || state == CacheItem.ItemState.STREAMING) && (!samePlaylist || !isCurrent)) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.ItemState.STOPPED);
                  changed = true;
                }
              }
              // The current row of this list takes the service state: STREAMING or PLAYING while
              // it plays, PAUSED while paused. A stopped service leaves it as it was.
              if (samePlaylist && isCurrent) {
                AudioCacheService service;
                CacheItem.ItemState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.audioCacheService;
                    newState = CacheItem.ItemState.STREAMING;
                  } else {
                    service = activity.audioCacheService;
                    newState = CacheItem.ItemState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.audioCacheService;
                  newState = CacheItem.ItemState.PAUSED;
                }
                service.setItemStatus(url, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without the player service only the file checks run. Play states are left alone.
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.isCached(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.cached) {
                  if (keepCached && activity.isCachedFileExisting(cacheItem.uri)) {
                    continue;
                  }
                  activity.audioCacheService.setItemCached(url, false);
                } else {
                  if (cacheItem.state != CacheItem.ItemState.DOWNLOADED) {
                    continue;
                  }
                  if (keepCached && activity.isCachedFileExisting(cacheItem.uri)) {
                    activity.audioCacheService.setItemCached(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.ItemState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // Rows are redrawn only when some entry changed and the task was not cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
