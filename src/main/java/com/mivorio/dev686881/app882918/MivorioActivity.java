package com.mivorio.dev686881.app882918;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * The playlist screens' base activity. Its onCreate sets the screen's content view through the
 * setContentView() hook and makes the layout's toolbar the action bar, before the screen's own
 * code runs. Once the screen has built its views, it reports the toolbar's colour through
 * onToolbarSwatchReady and then asks for the delayed ad. Up leads to the first of the screen's
 * parent classes that exists.
 * The analytics hooks name the screen for an analytics service, which this app doesn't have.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private Toolbar toolbar;

    /** Sets the screen's layout, which holds a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** A detail screen always offers Up. */
    protected abstract boolean isDetailActivity();

    /** Whether Up may lead to the parent screens. */
    protected abstract boolean isParentReachable();

    /** Whether this class colours the status bar like the toolbar. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the screens Up leads to, the first that exists first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the screen's views exist, with the toolbar's colour (-1 when there is no toolbar)
     * and the colour of the controls on it (-1: the toolbar theme decides).
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int primaryColor);

    /** Called after the screen is shown, to load its ad. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = toolbar != null ? ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary) : -1;
        if (getHandleCustomWindowColor() && toolbarColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(toolbarColor);
        onToolbarSwatchReady(toolbarColor, -1);
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The base part of onCreateOptionsMenu, after the screen has inflated its items into menu.
     * The screens pass false for the flag; this class adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        for (String className : getParentClassNamesArray()) {
            try {
                startActivity(new Intent(this, Class.forName(className)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            } catch (ClassNotFoundException e) {
                // Not in this app: the next one is tried.
            }
        }
        finish();
        return true;
    }

    /** Tells whether an activity runs under a theme of the given family, such as "material". */
    public static class ParentChecker {
        public boolean isTheme(Activity activity, String themeName) {
            try {
                int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                return theme != 0 && activity.getResources().getResourceEntryName(theme).toLowerCase(Locale.ROOT).contains(themeName);
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                return false;
            }
        }
    }
}
