/*
 * Looks up the five TextViews of one conversation row once, so ConversationAdapter can reuse them
 * for recycled rows.
 */
package app.chat.list;

import android.view.View;
import android.widget.TextView;

import org.garlavio.messenger.R;

public class ConversationViewHolder {

    public TextView icon, name, info, time, unread;

    public ConversationViewHolder(View root) {
        icon = root.findViewById(R.id.text_contact_icon);
        name = root.findViewById(R.id.text_contact_name);
        info = root.findViewById(R.id.text_chat_info);
        time = root.findViewById(R.id.text_chat_time);
        unread = root.findViewById(R.id.text_contact_unread);
    }
}
