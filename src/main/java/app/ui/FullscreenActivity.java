package app.ui;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import org.garlavio.messenger.R;

/**
 * controlsVisible changes at once on show or hide, while the bars follow after a 100 ms delay.
 * Shortly after creation the controls auto-hide.
 */
public abstract class FullscreenActivity extends BaseActivity {
    /**
     * Handler for the delayed show and hide of the system bars and controls.
     */
    public final Handler hideHandler = new Handler();
    /**
     * A boolean flag to determine internal whether all controls are visible or not.
     */
    public boolean controlsVisible;
    /**
     * Views
     */
    public View controlsView;
    public View contentView;
    /**
     * Hides the action bar and the status and navigation bar.
     */
    public final Runnable hideSystemUiRunnable = new Runnable() {

        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Delayed removal of the status and navigation bar
            hideActionBar(FullscreenActivity.this);
            // With IMMERSIVE_STICKY a swipe reveals the bars only briefly without clearing these
            // flags, so controlsVisible stays false.
            contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    // Dim the system bars
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
                    // Hide navigation bar
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    // Hide status bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    };
    /**
     * Show action bar and set controls visible
     */
    public final Runnable showSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            showActionBar(FullscreenActivity.this);
            onControlsShown();

            // Show the controls
            controlsView.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Hides the controls when run.
     */
    public final Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            autoHide(FullscreenActivity.this);
        }
    };

    /**
     * Touch listener that delays the auto-hide; it is created here but never attached to a view.
     */
    public FullscreenActivity() {
        new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Delayed hide some milliseconds
                scheduleAutoHide(FullscreenActivity.this, 3000);
                return false;
            }
        };
    }

    /**
     * Get the activitys content view resource
     */
    public abstract int getLayoutResId();

    /**
     * Find content view of this activity
     */
    public abstract View findContentView();

    /**
     * Initialize views for this activity
     */
    public abstract void initViews();

    /**
     * Set a toggle listener on the specified view. To show or hide the bars in fullscreen mode,
     * when click the view.
     */
    public void setToggleListener(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Perform hide or show of app bars
                if (controlsVisible) {
                    // The toggle reads controlsVisible, which both paths set immediately, so fast
                    // taps alternate even while the bars lag behind.
                    hide();
                } else {
                    show();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Request the support action bar overlay window feature
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        // Starts true to match the visible bars; the auto-hide posted in onPostCreate sets it
        // false after 100 ms.
        controlsVisible = true;

        //Change action bar colors
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setElevation(0.0F);
            supportActionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorFullscreenOverlay)));
        }

        controlsView = findViewById(R.id.fullscreen_content_controls);
        // Called after setContentView, so the subclass can find the view in the inflated layout.
        // It must not be null, since it gets a listener and flags right away.
        contentView = findContentView();

        setToggleListener(contentView);

        //Set initial system UI visibility of the content view
        contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Runs last, so subclasses see controlsView and contentView already set.
        initViews();
    }

    public void onControlsShown() {
        //ignore
    }

    public void onControlsHidden() {
        //ignore
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        //Trigger the initial hide() shortly after the activity has been created
        scheduleAutoHide(this, 100);
    }

    /**
     * Shows the controls and the action bar
     */
    @SuppressLint("InlinedApi")
    public void show() {
        // Show everything
        contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        controlsVisible = true;

        // Schedule a runnable to show the action bar and controls shortly
        hideHandler.removeCallbacks(hideSystemUiRunnable);
        // Cancelling the pending hide first stops a quick hide-then-show from hiding the bars
        // again once they appear.
        hideHandler.postDelayed(showSystemUiRunnable, 100);
    }

    public final void hide() {
        // Hide UI first
        controlsView.setVisibility(View.GONE);
        controlsVisible = false;

        // Schedule a runnable to hide the status and navigation bar shortly
        hideHandler.removeCallbacks(showSystemUiRunnable);
        // Cancelling the pending show keeps a show posted under 100 ms ago from bringing the bars
        // back.
        hideHandler.postDelayed(hideSystemUiRunnable, 100);

        // Called before the bars have actually hidden.
        onControlsHidden();
    }


    /**
     * Does nothing when getSupportActionBar() returns null.
     */
    public static void hideActionBar(FullscreenActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setShowHideAnimationEnabled(false);
            //Hide action bar
            actionBar.hide();
        }
    }

    public static void showActionBar(FullscreenActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setShowHideAnimationEnabled(false);
            //Show action bar
            actionBar.show();
        }
    }

    public View getContentView() {
        return contentView;
    }

    public static void autoHide(FullscreenActivity activity) {
        activity.hide();
    }

    /**
     * Removing first keeps at most one auto-hide pending, so each call restarts the delay: calls
     * at 0 ms and at 2000 ms with 3000 hide at 5000 ms.
     */
    public static void scheduleAutoHide(FullscreenActivity activity, int delayMillis) {
        activity.hideHandler.removeCallbacks(activity.autoHideRunnable);
        activity.hideHandler.postDelayed(activity.autoHideRunnable, delayMillis);
    }
}
