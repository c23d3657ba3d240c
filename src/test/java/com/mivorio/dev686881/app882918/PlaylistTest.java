/*
 * Tests Playlist and the types around it under Robolectric. Playlist.Builder fills tracks from the
 * 456030 string arrays, PlaylistStore saves a list to a file and loads it back, and
 * PlaylistExpander replaces PLAYLIST entries with the tracks an M3U file lists. Further tests
 * cover next and previous under each repeat mode, shuffled order, index bounds and playlist
 * identity, and AudioItem parcelling. Most tests start from screenPlaylist, a three-track list
 * with the screen's asset folder and ALL_TRACKS repeat.
 */
package com.mivorio.dev686881.app882918;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist screenPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(context);
        // The path set on the builder becomes the playlist's folder, as the first test asserts.
        builder.path = "Audio456030/playlist_882918_686881_456030";
        Playlist.Builder tracks = builder.addTracks(context, R.array.Audio456030_track_files, R.array.Audio456030_track_titles,
                R.array.Audio456030_track_descriptions, R.array.Audio456030_track_types);
        tracks.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        tracks.id = "Audio456030";
        return tracks.build();
    }

    @Test
    public void builderMakesTheScreensTracksInOrderAndEveryScreenShipsItsAssets() throws Exception {
        Playlist playlist = screenPlaylist();

        // Three tracks, kept in the order of the arrays, so index 1 holds the second file, title
        // and description.
        assertEquals(3, playlist.size());
        AudioItem second = playlist.getItem(1);
        assertEquals("tone2.wav", second.uri);
        assertEquals("Tone C sharp", second.title);
        assertEquals("A short 554 Hz tone", second.description);
        assertEquals(TrackType.AUDIO, second.trackType);
        assertTrue(second.isAsset());
        assertEquals("Audio456030/playlist_882918_686881_456030", playlist.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // A new list has no current track, so its index is -1.
        assertEquals(-1, playlist.getCurrentIndex());
        // The screen's arrays hold nothing that needs expanding.
        assertFalse(Playlist.isExpandable(context, R.array.Audio456030_track_types, R.array.Audio456030_track_files));

        // Each file named in every screen's files array must exist in assets under "Audio" +
        // screen + "/playlist_882918_686881_" + screen; AssetManager.open throws otherwise.
        for (String screen : new String[] { "456030", "456058", "456062", "456066", "456068", "456073" }) {
            int files = context.getResources().getIdentifier("Audio" + screen + "_track_files", "array", context.getPackageName());
            for (String file : context.getResources().getStringArray(files))
                context.getAssets().open("Audio" + screen + "/playlist_882918_686881_" + screen + "/" + file).close();
        }
    }

    @Test
    public void storeSavesAndLoadsBackTheSameListModesAndIndex() throws Exception {
        Playlist playlist = screenPlaylist();
        // Index 2, shuffle mode and a shuffled order are all set before saving, so that the load
        // can show each one is stored.
        playlist.setCurrentIndex(2);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(playlist).save(context, "Audio456030_playlist.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "Audio456030_playlist.json");
        Playlist loaded = store.toPlaylist(context);

        // The saved timestamp lies between the moment before the save and the moment after the
        // load.
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
        assertTrue(loaded.isEqualTo(playlist));
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(playlist.folder, loaded.folder);
        try {
            // No 456058 file was saved in this test, so loading it throws FileNotFoundException.
            new Playlist.PlaylistStore().load(context, "Audio456058_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void expanderReplacesPlaylistEntriesByTheTracksTheyList() throws Exception {
        File m3u = File.createTempFile("radio", ".m3u");
        try (FileWriter out = new FileWriter(m3u)) {
            // Two entries. The first carries an EXTINF title and a remote URL. After a blank line,
            // the second has an empty EXTINF title and a relative path.
            out.write("#EXTM3U\n#EXTINF:-1,Radio One\nhttp://radio.invalid/live\n\n#EXTINF:3,\nsong.wav\n");
        }
        String list = m3u.toURI().toString();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio456030", "Radio");
        expander.author = "me";
        assertTrue(expander.isPending());

        // One AUDIO entry plus the two entries the M3U lists gives three tracks.
        Playlist playlist = expander.addTracks(new String[] { "tone1.wav", list }, new String[] { "Tone", "Stations" },
                new String[] { "A tone", "Some stations" }, new String[] { "AUDIO", "PLAYLIST" }).build();

        assertFalse(expander.isPending() || expander.isRunning());
        assertEquals(3, playlist.size());
        assertEquals("tone1.wav", playlist.getUri(0));
        assertEquals("http://radio.invalid/live", playlist.getUri(1));
        assertEquals("Radio One", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).trackType.isLiveStream());
        // The relative song.wav resolves against the M3U's folder URI. Its empty EXTINF title
        // falls back to the PLAYLIST entry's title, "Stations".
        assertEquals(m3u.getParentFile().toURI() + "song.wav", playlist.getUri(2));
        assertEquals("Stations", playlist.getItem(2).title);
        assertEquals(TrackType.AUDIO, playlist.getItem(2).trackType);
        assertEquals("Audio456030", playlist.id);
        assertEquals("me", playlist.author);

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("a", "b")
                .addTracks(new String[] { list }, new String[] { "t" }, new String[] { "d" }, new String[] { "PLAYLIST" });
        // Cancelling before build makes build return null.
        cancelled.cancel();
        assertNull(cancelled.build());
        m3u.delete();
        // With the M3U deleted, its entry cannot be expanded, so build returns null.
        assertNull(new Playlist.PlaylistExpander("a", "b")
                .addTracks(new String[] { list }, new String[] { "t" }, new String[] { "d" }, new String[] { "PLAYLIST" }).build());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = screenPlaylist();
        // With repeat OFF, next from -1 moves to 0, previous from 0 fails, and an automatic next
        // past the last track fails and keeps index 2.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: 2 goes to 0, and previous from 0 goes to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK keeps index 2 on an automatic advance, but a manual next still moves on and
        // wraps to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledOrderVisitsEveryTrackOnceUntilSequentialAgain() {
        Playlist playlist = screenPlaylist();
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(1);
        Playlist copy = screenPlaylist();
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();

        // Under OFF, next fails after the last track of the shuffled order. Collecting the start
        // index and each later index gives 3 distinct values, so every track is visited exactly
        // once.
        Set<Integer> visited = new HashSet<>();
        visited.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceType.MANUAL))
            visited.add(playlist.getCurrentIndex());
        assertEquals(3, visited.size());
        assertFalse(playlist.hasSameOrder(copy));

        // Back in SEQUENTIAL, next follows list order again, going from 0 to 1.
        playlist.playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        playlist.setCurrentIndex(0);
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aListBuiltInShuffleModeHasAShuffledOrder() {
        Playlist.Builder builder = new Playlist.Builder(context).addTracks(context, R.array.Audio456030_track_files,
                R.array.Audio456030_track_titles, R.array.Audio456030_track_descriptions, R.array.Audio456030_track_types);
        builder.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // Three tracks shuffle into list order one time in six, so 64 builds all in list order is no chance.
        Playlist listOrder = screenPlaylist();
        boolean shuffled = false;
        // The loop stops at the first build whose order differs.
        for (int i = 0; i < 64 && !shuffled; i++)
            shuffled = !builder.build().hasSameOrder(listOrder);
        assertTrue(shuffled);
    }

    @Test
    public void indexBoundsAndPlaylistIdentity() {
        Playlist playlist = screenPlaylist();
        // Indices 3 and -1 are outside 0 to 2, so they give null, and no current item exists
        // before one is chosen.
        assertNull(playlist.getItem(3));
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getCurrentItem());
        // Setting an out-of-range index leaves the index at -1. isCurrentIndex(-1) is still false.
        playlist.setCurrentIndex(3);
        assertEquals(-1, playlist.getCurrentIndex());
        assertFalse(playlist.isCurrentIndex(-1));
        assertEquals(2, playlist.indexOfUri("tone3.wav"));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));

        Playlist copy = screenPlaylist();
        // Two lists built from the same arrays both match and are equal.
        assertTrue(playlist.matches(copy) && playlist.isEqualTo(copy));
        Playlist expanded = new Playlist.PlaylistExpander("Audio456030", null)
                .addTracks(new String[] { "x.wav" }, new String[] { "X" }, new String[] { "" }, new String[] { "AUDIO" }).build();
        // A list built by an expander with the same id matches but is not equal, because its
        // tracks differ; changing the id, or passing null, stops a match.
        assertTrue(playlist.matches(expanded));
        assertFalse(playlist.isEqualTo(expanded));
        copy.id = "Audio456058";
        assertFalse(playlist.matches(copy) || playlist.matches(null));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://host.invalid/a.mp3", "A", "Track A", TrackType.STREAM);
        item.artist = "Artist";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 so that the read starts where the write began.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertTrue(AudioItem.sameTrack(item, copy));
        assertEquals("Artist", copy.artist);
        assertEquals("2001", copy.year);
        // Fields that were never set come back as null.
        assertNull(copy.album);
        assertTrue(copy.isRemote() && copy.isDownloadable() && !copy.isAsset());
        // Both sameTrack with a null item and isSameAs between two empty items are false.
        assertFalse(AudioItem.sameTrack(null, copy) || AudioItem.empty().isSameAs(AudioItem.empty()));
    }
}
