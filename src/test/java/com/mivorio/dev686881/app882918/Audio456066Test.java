/*
 * Runs the shared TrackInfoScreenTest cases against Audio456066, supplying its title "Playlist 4",
 * the expected year part, and how its kept bad stream is read. Here the description part comes
 * from the item's URI rather than its description field. The two nested subclasses give the screen
 * and its playlist manager resources passed through expandable; the screen caches the wrapped
 * object, while the manager wraps again on each call.
 */
package com.mivorio.dev686881.app882918;

import android.app.Activity;
import android.app.IntentService;
import android.content.res.Resources;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio456066Test extends TrackInfoScreenTest {
    @Override
    Class<? extends Activity> screen() {
        return Audio456066.class;
    }

    @Override
    String title() {
        return "Playlist 4";
    }

    @Override
    String descriptionPart(AudioItem item) {
        // For this screen, the item's URI stands where the description is expected.
        return item.uri;
    }

    @Override
    String keptBadStream() {
        return ((Audio456066) activity).lastBadHtml;
    }

    @Override
    String yearPart() {
        return "1999";
    }

    @Override
    Class<? extends Activity> expandableScreen() {
        return ExpandableScreen.class;
    }

    @Override
    Class<? extends IntentService> expandableManager() {
        return ExpandableManager.class;
    }

    public static class ExpandableScreen extends Audio456066 {
        private Resources resources;

        @Override
        public Resources getResources() {
            // Cached on first use, so the same wrapped resources serve every later call.
            if (resources == null)
                resources = expandable(super.getResources());
            return resources;
        }
    }

    public static class ExpandableManager extends Audio456066_PlaylistManager {
        @Override
        public Resources getResources() {
            return expandable(super.getResources());
        }
    }
}
