package com.mivorio.dev686881.app882918;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ListView;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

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
    private int startId;

    @Before
    public void openScreen() {
        // The decoder's part: every track lasts five seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
        open(Audio456030.class);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        audio.destroy();
    }

    private void open(Class<? extends Audio456030> type) {
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        runServices();
    }

    /** Android's part: runs the services the screen started, then the main thread's work. */
    private void runServices() {
        idle(Duration.ZERO);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(Duration.ZERO)) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName()))
                audio.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(Duration.ZERO);
        }
        assertTrue(done.getAsBoolean());
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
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
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsActOnIt() {
        row(1).performClick();
        runServices();
        assertTrue(audio.get().isPlaying());
        assertEquals("Tone C sharp", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:05", text(R.id.time_total));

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
        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        runServices();
        assertTrue(audio.get().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private int icon(int id) {
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndKeepItWhenTheScreenOpensAgain() {
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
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

        controller.pause().stop().destroy();
        open(Audio456030.class);
        shuffle = screen.findViewById(R.id.indicator_shuffle);
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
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
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals("Getting track info…", shadowOf((ProgressDialog) shown.get(shown.size() - 2)).getMessage());
        return shown.get(shown.size() - 1);
    }

    @Test
    public void trackInfoShowsTheTracksTags() throws Exception {
        // The decoder's part: the tags of Tone E, which the screen opens as an asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = app.getAssets().openFd("Audio456030/playlist_882918_686881_456030/tone3.wav");
        DataSource asset = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        trackMenu(2, "Track info");
        Dialog info = trackInfo();
        assertTrue(info.isShowing());
        assertEquals("Tone E", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("First", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("1999", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("A short 659 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
