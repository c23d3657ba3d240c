/*
 * Drives the Audio456030 screen as a user would, with clicks, long presses, menu items and dialog
 * buttons, and checks views, toasts, started intents and the live AudioService's state.
 * Robolectric doesn't run started services on its own, so runServices drains their intents and
 * runs each one in the test thread. The fields hold the current screen controller, the bound
 * service and any loopback status server, and close() tears them down after each test. The static
 * listUrl and expandable() swap in playlist arrays with a single M3U entry for the screen and
 * manager subclasses that Robolectric builds without arguments.
 */
package com.mivorio.dev686881.app882918;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Audio456030's jobs, from the screen as a user works it; the test plays Android's part. */
@RunWith(RobolectricTestRunner.class)
public class Audio456030Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private ActivityController<? extends Audio456030> controller;
    private Audio456030 screen;
    /**
     * This counts the start ids handed to AudioService's onStartCommand, so each command gets a
     * new one, as Android gives it.
     */
    private int startId;
    /**
     * This is the loopback status server of a stream test; it stays null in tests that start none.
     */
    private HttpServer server;

    @Before
    public void openScreen() {
        // The decoder's part: every track lasts five seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        // The service is created once and its binder is registered, so the screen's bindService
        // reaches this same instance, whose state the tests read through audio.get().
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
        open(Audio456030.class);
    }

    @After
    public void close() {
        // The screen goes down in Android's lifecycle order before the service is destroyed.
        // Stopping the server frees its port for the next test.
        controller.pause().stop().destroy();
        audio.destroy();
        if (server != null)
            server.stop(0);
    }

    private void open(Class<? extends Audio456030> type) {
        // setup() takes the screen through create, start and resume. runServices then handles
        // whatever the screen started while opening.
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        runServices();
    }

    /** Android's part: runs the services the screen started, then the main thread's work. */
    private void runServices() {
        // Work posted while the screen opened runs first, and it may start services.
        idle(Duration.ZERO);
        // After each intent is run the main looper is idled before the next intent is taken.
        // Replies a service posts, and any services those start, are handled in the same loop,
        // which ends when no intent remains.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(Duration.ZERO)) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName()))
                audio.withIntent(intent).startCommand(0, ++startId);
            else if (service.equals(Audio456030_PlaylistManager.class.getName()))
                Robolectric.buildIntentService(ExpandableManager.class, intent).create().handleIntent().destroy();
            else if (service.equals(SetRingtoneService.class.getName()))
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        }
    }

    private static void idle(Duration duration) {
        // This advances the main looper's clock by duration and runs every task due by then. ZERO
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // done is polled for about ten seconds (1000 tries, 10 ms apart), with the main looper
        // idled each time so results that background threads post to it are delivered. If done is
        // still false, the assert fails the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(Duration.ZERO);
        }
        assertTrue(done.getAsBoolean());
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // getChildAt counts laid-out rows, which match list positions only while the list is
        // unscrolled.
        return list.getChildAt(index);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void opensWithItsTitleAndItsTracks() {
        assertEquals("Playlist 1", screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        assertEquals("Tone A", rowTitle(0));
        assertEquals("Tone C sharp", rowTitle(1));
        assertEquals("Tone E", rowTitle(2));
        // No track has been played yet.
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsActOnIt() {
        row(1).performClick();
        // The tap starts AudioService with a command, so the service reports playing only after
        // runServices.
        runServices();
        assertTrue(audio.get().isPlaying());
        assertEquals("Tone C sharp", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // 0:05 comes from the five-second media info set in openScreen.
        assertEquals("0:05", text(R.id.time_total));

        // Idling two seconds moves both the shadow player's clock and the screen's updates. The
        // seek bar counts milliseconds, so 2000 reads as 2.
        idle(Duration.ofSeconds(2));
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(2, seekBar.getProgress() / 1000);

        // Dragging the thumb.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        idle(Duration.ZERO);
        assertEquals(4, audio.get().getCurrentPosition() / 1000);
        assertEquals("0:04", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        assertEquals(4, audio.get().getCurrentPosition() / 1000);
        // next goes from row 1 to row 2, and two prev steps then go back to row 0.
        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        // Stop is reached through the toolbar's menu and starts the service, so runServices
        // follows.
        menu().performIdentifierAction(R.id.stop, 0);
        runServices();
        assertTrue(audio.get().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    private void click(int id) {
        // A control may start AudioService with a command, so each click is followed by
        // runServices.
        screen.findViewById(id).performClick();
        runServices();
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private int icon(int id) {
        // This is the drawable resource the button's image was made from, which tells the
        // repeat-one icon from the repeat-all icon.
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndKeepItWhenTheScreenOpensAgain() {
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The filter before any click stands for off: on must differ from it, and turning shuffle
        // off must bring it back.
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio.get().getPlaylistMode());
        assertNotEquals(off, shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));

        menu().performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));

        // The service outlives the screen here, so the reopened screen has to show the modes set
        // before it closed.
        controller.pause().stop().destroy();
        open(Audio456030.class);
        shuffle = screen.findViewById(R.id.indicator_shuffle);
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        // The menu's checked states are read only after onPrepareOptionsMenu runs, which the test
        // calls by hand.
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());

        menu().performIdentifierAction(R.id.shuffle_mode_off, 0);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, audio.get().getPlaylistMode());
        assertEquals(off, shuffle.getColorFilter());
    }

    /** Long-presses a row and picks an entry of its track menu. */
    private void trackMenu(int row, String entry) {
        row(row).performLongClick();
        idle(Duration.ZERO);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        // The dialog's list items are MenuItems. An entry with no matching title clicks nothing,
        // and the later asserts then fail.
        for (int i = 0; i < items.getCount(); i++)
            if (String.valueOf(((MenuItem) items.getItemAtPosition(i)).getTitle()).equals(entry))
                shadowOf(menu).clickOnItem(i);
        idle(Duration.ZERO);
    }

    /**
     * Dialog 2 once it shows, after progress dialog 3 (which Robolectric's removeDialog leaves
     * showing, where Android dismisses it).
     */
    private Dialog trackInfo() throws InterruptedException {
        // The info dialog shows only once the background lookup returns, so this polls for it.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The dialog shown just before the info dialog must be the lookup's progress dialog.
        assertEquals("Getting track info…", shadowOf((ProgressDialog) shown.get(shown.size() - 2)).getMessage());
        return shown.get(shown.size() - 1);
    }

    @Test
    public void trackInfoShowsTheTracksTags() throws Exception {
        // The decoder's part: the tags of Tone E, which the screen opens as an asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = app.getAssets().openFd("Audio456030/playlist_882918_686881_456030/tone3.wav");
        DataSource asset = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        file.close();
        // Only artist, album and year are tagged. The title and description shown come from the
        // playlist.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        trackMenu(2, "Track info");
        Dialog info = trackInfo();
        assertTrue(info.isShowing());
        assertEquals("Tone E", shown(info, R.id.title_text));
        assertEquals("The Band", shown(info, R.id.artist_text));
        assertEquals("First", shown(info, R.id.album_text));
        assertEquals("1999", shown(info, R.id.year_text));
        assertEquals("A short 659 Hz tone", shown(info, R.id.description_text));
        // The stream status text stays hidden for a track that isn't a live stream.
        assertEquals(null, shown(info, R.id.shoutcast_text));
    }

    @Test
    public void ringtoneAndAlarmSoundGoThroughThePermissionsAndAreSet() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The write-settings app op starts out refused, so the screen first asks for leave to
        // change settings.
        writeSettings(AppOpsManager.MODE_ERRORED);
        trackMenu(0, "Set as ringtone");
        // Changing system sounds needs the user's leave first: the settings page comes back under 50.
        assertEquals("Setting a sound changes the system settings. Allow this app to modify them?", confirm());
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Coming back from the settings page with the op allowed leads the screen to request the
        // storage permission.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Then the storage permission, which the user grants.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The grant is made in the shadow app so later permission checks pass.
        // onRequestPermissionsResult is then called by hand because Robolectric doesn't call it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // This runs SetRingtoneService, which copies the track and sets the default sound.
        runServices();
        assertEquals("Tone A", soundTitle(RingtoneManager.TYPE_RINGTONE));

        // With both already allowed, the second sound goes to the service without a dialog.
        trackMenu(2, "Set as alarm sound");
        runServices();
        assertEquals("Tone E", soundTitle(RingtoneManager.TYPE_ALARM));
    }

    /** The message of the confirm dialog, whose OK the user then taps. */
    private String confirm() {
        // The confirm dialog is the latest support AlertDialog, and tapping its positive button
        // goes on with the request.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        return message;
    }

    /** The user's "Modify system settings" switch. */
    private void writeSettings(int mode) {
        // This sets the op's mode for this app's own uid and package, which is what the screen's
        // check sees.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), mode);
    }

    private String soundTitle(int type) {
        // The default sound's URI is followed into the media store to read the TITLE that
        // SetRingtoneService stored from the track. A missing row fails the assert.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor row = app.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.TITLE }, null, null, null)) {
            assertTrue(row.moveToFirst());
            return row.getString(0);
        }
    }

    private String shared() {
        // The next started activity must be a plain-text SEND, and its text is returned.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception {
        menu().performIdentifierAction(R.id.share, 0);
        // With no track playing, the toolbar's share sends this fixed text. A row's share names
        // that row, and once a track plays the toolbar names it.
        assertEquals("Listening to Audio", shared());
        trackMenu(2, "Share");
        assertEquals("Listening to Tone E", shared());
        row(1).performClick();
        runServices();
        menu().performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Tone C sharp", shared());
    }

    /** Resources whose playlist arrays hold one expandable entry: the M3U list at listUrl. */
    static String listUrl;

    static Resources expandable(Resources res) {
        // Only the four playlist arrays change: one file at listUrl of type PLAYLIST, titled and
        // described "Radio". Every other array comes from res.
        Resources arrays = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return id == R.array.Audio456030_track_files ? new String[] { listUrl }
                        : id == R.array.Audio456030_track_types ? new String[] { "PLAYLIST" }
                        : id == R.array.Audio456030_track_titles || id == R.array.Audio456030_track_descriptions
                        ? new String[] { "Radio" } : super.getStringArray(id);
            }
        };
        // Views find their classes where the screen's do.
        ReflectionHelpers.setField(arrays, "mClassLoader", res.getClassLoader());
        // setField gives the copy res's class loader, so inflated views resolve their classes as
        // the screen's do.
        return arrays;
    }

    public static class ExpandableScreen extends Audio456030 {
        private Resources resources;

        @Override
        public Resources getResources() {
            // The Resources object is made once and kept, so every lookup by this screen sees the
            // same object.
            if (resources == null)
                resources = expandable(super.getResources());
            return resources;
        }
    }

    public static class ExpandableManager extends Audio456030_PlaylistManager {
        @Override
        public Resources getResources() {
            // A new wrapper is made on each call, and each one gives the manager the same single
            // entry.
            return expandable(super.getResources());
        }
    }

    private String[] rowTitles() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Rows are read in view order, which is list order while the list is unscrolled.
        String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = rowTitle(i);
        return titles;
    }

    @Test
    public void anExpandableListIsExpandedRefreshedAndRestored() throws Exception {
        controller.pause().stop().destroy();
        // A temporary M3U file stands in for the remote list, and listUrl is its file: URI.
        File list = File.createTempFile("list", ".m3u");
        list.deleteOnExit();
        listUrl = list.toURI().toString();
        // Each #EXTINF line gives a duration in seconds and a title for the path on the line after
        // it.
        Files.write(list.toPath(), "#EXTINF:5,Song One\n/sdcard/one.mp3\n#EXTINF:5,Song Two\n/sdcard/two.mp3\n".getBytes());
        // Opening the screen expands the PLAYLIST entry, so the rows are the list's songs rather
        // than "Radio".
        open(ExpandableScreen.class);
        assertArrayEquals(new String[] { "Song One", "Song Two" }, rowTitles());

        // Refresh runs the playlist manager again, and the appended song appears after
        // runServices.
        Files.write(list.toPath(), "#EXTINF:5,Song Three\n/sdcard/three.mp3\n".getBytes(), StandardOpenOption.APPEND);
        menu().performIdentifierAction(R.id.refresh, 0);
        runServices();
        assertArrayEquals(new String[] { "Song One", "Song Two", "Song Three" }, rowTitles());

        // Leaving saves the list; the screen opened again shows the saved one, not the list's new state.
        Bundle state = new Bundle();
        // Leaving the screen saves its list, and runServices runs the save.
        controller.pause().saveInstanceState(state).stop();
        runServices();
        controller.destroy();
        // The file now holds only Song Four, but the screen rebuilt from state must still show the
        // three saved songs.
        Files.write(list.toPath(), "#EXTINF:5,Song Four\n/sdcard/four.mp3\n".getBytes());
        controller = Robolectric.buildActivity(ExpandableScreen.class).setup(state);
        screen = controller.get();
        runServices();
        assertArrayEquals(new String[] { "Song One", "Song Two", "Song Three" }, rowTitles());
        // The refresh action is still offered on the restored screen.
        assertTrue(menu().findItem(R.id.refresh) != null);
    }

    /** Opens the screen again while the service holds a list of this screen's with these tracks. */
    private void openWithServiceList(String[] uris, String... types) {
        // The service is given a playlist keyed by this screen's class name, and the screen
        // reopens over it instead of its bundled one.
        controller.pause().stop().destroy();
        String[] titles = { "Radio", "Lost tone" };
        String[] descriptions = { "A live stream", "Not bundled" };
        audio.get().setPlaylist(new Playlist.PlaylistExpander(Audio456030.class.getName(), "Mine")
                .addTracks(uris, titles, descriptions, types).build());
        open(Audio456030.class);
    }

    /** A stream server's status page on loopback, answering with code and page. */
    private String statusServer(int code, String page) throws IOException {
        // The server is kept in the field so close() stops it. StreamStatusTask asks this same
        // host and port for /7.html rather than /stream.
        server = StreamStatusTaskTest.statusServer(code, page);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static String shown(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        // A hidden view reads as null, which lets a test assert that a field isn't shown.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatus() throws Exception {
        // Read against the asserts below, the fields give 3 listeners, 1 (on air, "Online"), peak
        // 10, maximum 100, 2 unique, 128 kbps, and then the song.
        String stream = statusServer(200, "<html><body>3,1,10,100,2,128,Night Song</body></html>");
        openWithServiceList(new String[] { stream }, "STREAM");
        trackMenu(0, "Track info");
        Dialog info = trackInfo();
        String nl = System.getProperty("line.separator");
        // The title joins the playlist title and the song with a blank line between them, using
        // the platform's line separator.
        assertEquals("Radio" + nl + nl + "Night Song", shown(info, R.id.title_text));
        assertEquals("Online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 10" + nl + "Maximum listeners: 100"
                + nl + "Bitrate: 128 kbps", shown(info, R.id.shoutcast_text));
        assertEquals("A live stream", shown(info, R.id.description_text));
    }

    @Test
    public void trackInfoThatCantBeLookedUpShowsTitleAndDescriptionOnly() throws Exception {
        // A 404 ends as HTTP_ERROR, whose text is the stream's URL. The screen keeps that URL as
        // lastBadHtml.
        String stream = statusServer(404, "<html><body>Not here</body></html>");
        openWithServiceList(new String[] { stream, "lost.wav" }, "STREAM", "AUDIO");
        trackMenu(0, "Track info");
        Dialog info = trackInfo();
        assertEquals("Radio", shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
        assertEquals("A live stream", shown(info, R.id.description_text));
        assertEquals(stream, screen.lastBadHtml);

        // An asset that isn't there; Robolectric prepares a dialog only once per screen.
        openWithServiceList(new String[] { stream, "lost.wav" }, "STREAM", "AUDIO");
        trackMenu(1, "Track info");
        info = trackInfo();
        // The asset can't be opened, so no tags show. The title and description come from the
        // playlist.
        assertEquals("Lost tone", shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.artist_text));
        assertEquals("Not bundled", shown(info, R.id.description_text));
    }

    @Test
    public void refusedPermissionsSetNoSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        trackMenu(0, "Set as notification sound");
        // Cancelling the settings question starts no settings page.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());

        // With the settings allowed, the storage permission is explained first, then refused.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the rationale flag set, the screen explains the storage permission before
        // requesting it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        trackMenu(0, "Set as notification sound");
        assertEquals("The track is saved to storage before it becomes a sound. Allow this app to write to storage?", confirm());
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The storage permission is refused, so no service starts and no default notification
        // sound is set.
        screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
