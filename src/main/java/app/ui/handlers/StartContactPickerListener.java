/*
 * Starts the contact list in selection mode by setting the SELECT_CONTACT extra, for a result that
 * comes back to MainActivity under request code 1.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.View;

import org.garlavio.messenger.MainActivity;
import org.garlavio.messenger.contact.ContactListActivity;

public class StartContactPickerListener implements View.OnClickListener {
    public final MainActivity activity;
    public StartContactPickerListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        Intent i = new Intent(activity, ContactListActivity.class);
        i.putExtra("SELECT_CONTACT", true);
        activity.startActivityForResult(i, 1);
    }
}
