/*
 * Opens a chat when a conversation row is clicked, taking the contact and name from the
 * ChatSummary stored on the row view under TAG_CONV_DATA.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.AdapterView;

import app.data.ChatSummary;

import org.garlavio.messenger.MainActivity;
import org.garlavio.messenger.R;

public class ConversationClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public ConversationClickListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object tag = view.getTag(R.id.TAG_CONV_DATA);
        // Rows without that tag are skipped, so clicking them does nothing.
        if(tag == null) {
            return;
        }
        ChatSummary summary = (ChatSummary) tag;
        MainActivity.startChat(activity, summary.contact, summary.name);
    }
}
