/*
 * Routes a platform PreferenceActivity's lifecycle, menu, title and content-view calls through an
 * AppCompatDelegate, which gives it an AppCompat action bar and day/night theming. The delegate is
 * created lazily. It gets each callback after the platform's own handling, except in onCreate,
 * where its set-up runs before super. setTheme records the last theme so applyThemeResource can
 * reapply it.
 */
package app.settings;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

@SuppressWarnings("unused")
public abstract class DelegatingPreferenceActivity extends PreferenceActivity {

    public AppCompatDelegate delegate;
    /**
     * Last theme passed to setTheme. While it is zero, applyThemeResource does nothing.
     */
    public int themeResId;

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    public void applyThemeResource() {
        // Acts only when applyDayNight returns true. On API 23 and later the theme is applied
        // directly; earlier versions call setTheme again, which re-records the same id.
        if (getDelegate().applyDayNight() && themeResId != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                onApplyThemeResource(getTheme(), themeResId, false);
            } else {
                // On earlier platforms we need to manually apply the theme
                setTheme(themeResId);
            }
        }
    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
        themeResId = resid;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    public final AppCompatDelegate getDelegate() {
        // Created with a null callback on first use. Every delegating method comes through here,
        // so the delegate exists whenever any of them runs.
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme and view factory must be in place before super.onCreate inflates anything, so
        // the delegate's set-up comes first.
        applyThemeResource();
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getDelegate().onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    /**
     * Content views go only to the delegate, not to super, so layouts are placed inside the
     * AppCompat decor.
     */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

}
