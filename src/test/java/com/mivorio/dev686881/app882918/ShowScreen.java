/*
 * Renders one launcher screen and reports what it shows. The screen name from the system property
 * is matched against the manifest's launcher activities by class-name suffix. The audio service's
 * binder is registered before the activity starts, so the screen's bind gets a binder. Once the
 * main looper drains, the action bar title and the text of each attached list row go to standard
 * output, and the decor view is drawn into a PNG named after the screen.
 */
package com.mivorio.dev686881.app882918;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: opens a screen under Robolectric as Android's launcher does, prints what it shows
 * and writes its screenshot to target/SCREEN.png:
 *   mvn -B -q test -Dtest=ShowScreen -Dscreen=Audio456030
 * Its name matches none of the suite's test patterns, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowScreen {

    @Test
    public void show() throws Exception {
        // A missing property fails at once with a message showing the expected form.
        String screen = System.getProperty("screen");
        assertNotNull("Name the screen to open: -Dscreen=Audio456030", screen);
        Application app = RuntimeEnvironment.getApplication();

        // The launcher opens the manifest's entry of that name.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Matching on "." plus the name stops a class such as XAudio456030 from matching; if
        // several entries match, the last one listed wins, and none leaves name null.
        String name = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0))
            if (info.activityInfo.name.endsWith("." + screen))
                name = info.activityInfo.name;
        assertNotNull(screen + " is not a launcher entry of the manifest", name);
        // NEW_TASK, as for an activity started from outside any activity.
        launch.setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The host's part: Android creates the AudioService the screen binds to and hands it its binder.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService for this component name is answered with this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));

        // Created, started, resumed and visible.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
        // Runs posted work, such as connection callbacks and pending layout, before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // Assumes the launched screen is an AppCompatActivity with a support action bar; otherwise
        // this line throws.
        System.out.println("title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        // First RecyclerView in a depth-first search; null when the screen has none, which skips
        // the row printing.
        RecyclerView list = find(window, RecyclerView.class);
        // Only attached child views are visited, so rows outside the window are not printed.
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            System.out.println("row " + (i + 1) + ": " + texts(list.getChildAt(i)));

        // The bitmap is sized to the decor view as laid out; draw paints the whole window
        // hierarchy into it.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File png = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Depth-first, pre-order search that returns the first view of the given type, the root
     * included, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Joins the text of every TextView under the view in child order and puts " | " only between
     * non-empty pieces; e.g. children "Tone 1", "" and "Bell" give "Tone 1", then "Tone 1"
     * unchanged, then "Tone 1 | Bell".
     */
    private static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        String joined = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            joined += !text.isEmpty() && !joined.isEmpty() ? " | " + text : text;
        }
        return joined;
    }
}
