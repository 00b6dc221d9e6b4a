/*
 * Feeds ChatSummary rows to a conversation list, starting from an empty list. getView inflates a
 * new row or reuses a recycled one, and keeps a ConversationViewHolder in the row's default tag.
 * It then fills the avatar letter, name, message preview, relative time and unread badge, and
 * stores the summary under a keyed tag.
 */
package app.chat.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import codec.AttachmentSerializer;

import app.chat.attachment.ChatDateFormatter;
import app.data.ChatSummary;
import app.helper.AppUtils;

import java.util.ArrayList;

import org.garlavio.messenger.R;

public class ConversationAdapter extends ArrayAdapter<ChatSummary> {

    /**
     * Layout inflated for each new row; the same id is also given to the superclass.
     */
    public int layoutRes;

    public ConversationAdapter(Context context, int layoutRes) {
        super(context, layoutRes, new ArrayList<>());
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View recycled, ViewGroup parent) {
        ConversationViewHolder vh;
        // New rows are inflated against the parent for layout parameters but not attached; storing
        // the holder lets recycled rows skip findViewById.
        if (recycled == null) {
            recycled = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
            vh = new ConversationViewHolder(recycled);
            recycled.setTag(vh);
        } else {
            vh = (ConversationViewHolder) recycled.getTag();
        }

        ChatSummary chat = getItem(position);
        Context context = getContext();

        AppUtils.setAvatarLetter(vh.icon, chat.name, chat.contact);

        vh.name.setText(chat.name);
        vh.info.setText(AttachmentSerializer.formatPreview(context, chat.getBody(), chat.getAttachmentType()));
        vh.time.setText(ChatDateFormatter.formatRelativeDate(chat.sendTimestamp));

        int unread = chat.unreadCount;
        if (unread > 0) {
            // The badge is capped at 99, so 150 unread messages show "99".
            vh.unread.setText(String.valueOf(Math.min(unread, 99)));
            vh.unread.setVisibility(View.VISIBLE);
        } else {
            // Hiding is needed because a recycled row may still show a badge from a previous chat.
            vh.unread.setVisibility(View.GONE);
        }

        // Store reference to the item on the view
        recycled.setTag(R.id.TAG_CONV_DATA, chat);
        return recycled;
    }
}
