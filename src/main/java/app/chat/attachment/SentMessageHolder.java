/*
 * View holder for attachment messages sent by the local user. On top of the base binding, it picks
 * a status icon from the message's flags and state, uses the sent-attachment accent color, and
 * titles the message with the self sender string. bind relies on findViews having set statusIcon.
 */
package app.chat.attachment;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.data.Message;
import org.garlavio.messenger.R;

public class SentMessageHolder extends ChatAttachmentViewHolder {
    public ImageView statusIcon;

    public SentMessageHolder(ChatMessageAdapter adapter, View itemView) {
        super(adapter, itemView);
    }

    @Override
    public int getAccentColor() {
        return ContextCompat.getColor(getContext(), R.color.colorChatSentAttm);
    }

    @Override
    public void bind(Message message) {
        super.bind(message);
        //Message state, flag 0x40 marks an error
        Message.DeliveryStatus opStatus;
        // Error takes precedence: either check alone selects it, whether or not the message is
        // deleted or expiring.
        if ((message.flags & 0x40) != 0 || message.attachmentState == Message.AttachmentState.FAILED) {
            opStatus = Message.DeliveryStatus.ERROR;
        } else {
            // Otherwise a deleted message shows acknowledged, an expiring one transmitted, and any
            // other pending. A message that is both deleted and expiring shows acknowledged,
            // because deleted is checked first.
            if (message.isDeleted())
                opStatus = Message.DeliveryStatus.ACKNOWLEDGED;
            else if (message.isExpiring())
                opStatus = Message.DeliveryStatus.TRANSMITTED;
            else
                opStatus = Message.DeliveryStatus.PENDING;
        }
        Drawable opIcon;
        switch (opStatus) {
            case ERROR:
                opIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_chat_msg_error);
                break;
            case TRANSMITTED:
                opIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_chat_msg_transmitted);
                break;
            case ACKNOWLEDGED:
                opIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_chat_msg_acknowledged);
                break;
            // PENDING takes this default branch.
            default:
                opIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_chat_msg_pending);
        }
        statusIcon.setImageDrawable(opIcon);
    }

    @Override
    public void findViews() {
        super.findViews();
        this.statusIcon = (ImageView) itemView.findViewById(R.id.image_msg_state);
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.chat_message_sender_self);
    }
}
