/*
 * Applies a theme color to the action bar and status bar; applyDayThemeColor does so only when app
 * settings select the DAY theme.
 */
package app.ui;

import app.data.AppSettings;

public abstract class ThemedActivity extends BaseActivity {

    public void applyThemeColor(int color) {
        setThemeColor(color);
    }

    public void applyDayThemeColor(int color) {
        if (AppSettings.getInstance().getTheme() == AppSettings.Theme.DAY) {
            applyThemeColor(color);
        }
    }
}
