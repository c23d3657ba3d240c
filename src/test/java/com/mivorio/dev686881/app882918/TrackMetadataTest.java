/*
 * Tests the two metadata lookups, one reading an asset descriptor and one reading a URL.
 * Robolectric's metadata retriever shadow is seeded for each data source. Tags are registered
 * under a DataSource built from the same descriptor, offset and length, or from the URL and an
 * empty header map, that the task hands to the retriever, so a key that differs shows up as
 * missing tags. Each lookup waits for the background result, then drains the main looper so the
 * callback records the TrackInfo, or null on failure.
 */
package com.mivorio.dev686881.app882918;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackMetadataTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<TrackInfo> delivered = new ArrayList<>();

    private AssetFileDescriptor openAsset() throws Exception {
        File file = folder.newFile("a.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 64 bytes are not audio; the shadow answers from the metadata registered for the
            // source.
            out.write(new byte[64]);
        }
        // Offset 16 and length 32 must equal those in the DataSource keys the tests register.
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
    }

    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            delivered.add(trackInfo);
        }
    };

    private void lookUp(AssetFileDescriptor asset) throws Exception {
        // get() waits for the background step; idle then runs the delivery posted to the main
        // looper.
        new AssetTrackInfoTask(callback).execute(asset).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetsTagsArriveAsArtistAlbumYearAndGenre() throws Exception {
        AssetFileDescriptor asset = openAsset();
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");

        lookUp(asset);

        assertEquals(1, delivered.size());
        TrackInfo info = delivered.get(0);
        assertEquals("The Band", info.artist);
        assertEquals("First", info.album);
        assertEquals("1999", info.year);
        assertEquals("Jazz", info.genre);
        // No title was registered, and the asset lookup delivers none.
        assertNull(info.title);
        // The task must close the asset's descriptor once it has read the tags.
        assertTrue("the descriptor is closed", !asset.getParcelFileDescriptor().getFileDescriptor().valid());
    }

    @Test
    public void anUnreadableAssetDeliversNull() throws Exception {
        AssetFileDescriptor asset = openAsset();
        // The shadow throws this when the retriever is given this source, so the read fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(asset.getFileDescriptor(), 16, 32),
                new IllegalArgumentException("not audio"));

        lookUp(asset);

        assertEquals(1, delivered.size());
        // Failure arrives as exactly one null TrackInfo rather than as no call.
        assertNull(delivered.get(0));
    }

    @Test
    public void aRemoteFilesTagsArriveWithItsTitle() throws Exception {
        String url = "http://music.example/track.mp3";
        // Two separately built DataSource objects with the same URL and headers are expected to
        // key one entry, so both tags belong to the same source.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");

        // Unlike the asset lookup, the remote lookup delivers the title as well.
        new MetadataLoadTask(callback).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Song", delivered.get(0).title);
        assertEquals("Singer", delivered.get(0).artist);
    }
}
