package app.settings;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import b.b.k.p;
import b.b.k.q;

@SuppressWarnings("unused")
public abstract class DelegatingPreferenceActivity extends PreferenceActivity {

    public p delegate;
    public int themeResId;

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ((q) getDelegate()).k();
    }

    public b.b.k.a_2 getSupportActionBar() {
        q delegateImpl = (q) getDelegate();
        delegateImpl.p();
        return delegateImpl.j_2;
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        q delegateImpl = (q) getDelegate();
        delegateImpl.p();
        b.b.k.a_2 actionBar = delegateImpl.j_2;
        if (actionBar != null) {
            actionBar.d(true);
        }
    }

    public void applyThemeResource() {
        if (getDelegate().a() && themeResId != 0) {
            // From API 23, onApplyThemeResource applies the stored theme to the existing Theme
            // object.
            if (Build.VERSION.SDK_INT >= 23) {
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
        // The id is recorded so that applyThemeResource() can apply the same theme again later.
        themeResId = resid;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }

    public final p getDelegate() {
        // Created on first use and then reused for the whole life of the activity.
        if (delegate == null) {
            delegate = p.a(this, null);
        }
        return delegate;
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().c();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().e();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before the delegate calls and super.onCreate, which may build
        // views from it.
        applyThemeResource();
        getDelegate().d();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The superclass tears down first, then the delegate.
        super.onDestroy();
        getDelegate().f();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getDelegate().b(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().g();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // All setContentView and addContentView variants go to the delegate and never call the
        // superclass.
        getDelegate().b(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }

}
