/*
 * Click handler that passes its held activity to MetaCodec.showInfo on every click.
 */
package app.ui.about;

import android.app.Activity;
import android.view.View;

import codec.MetaCodec;

public final class ShowInfoListener implements View.OnClickListener {
    public final Activity activity;
    public ShowInfoListener(Activity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        MetaCodec.showInfo(activity);
    }
}
