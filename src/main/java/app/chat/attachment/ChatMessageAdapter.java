/*
 * Supplies the chat list's rows from an IndexedList of messages keyed by message id. Each message
 * picks the sent layout (type 1) or the received layout (type 2) from its flags, and both holders
 * bind the message themselves. Ids are stable because they are the message ids. addMessage
 * replaces a message with the same id or appends a new one, then sends the matching change
 * notification so the list animates the change.
 */
package app.chat.attachment;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.data.Message;
import app.helper.AppUtils;
import app.widgets.IndexedList;
import org.garlavio.messenger.R;
import org.garlavio.messenger.chat.ChatActivity;

public class ChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  public static final Object LOCK = new Object();

  public ChatActivity activity;

  public IndexedList<Long, Message> messages;


  /**
   * Starts at -1.
   */
  public int selectedPosition;

  /**
   * Computed once from the display metrics. For example, 1080×1920 px gives a width of 810 and a
   * height of 633 after truncation.
   */
  public int thumbHeight;
  public int thumbWidth;

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    switch (viewType) {
      case 1:
        return new SentMessageHolder(this,
            LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_msg_sent, viewGroup, false)
        );
      case 2:
        return new ReceivedMessageViewHolder(this,
            LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_chat_msg_received, viewGroup, false)
        );
      default:
        // Any view type other than 1 or 2 is rejected, since getItemViewType only returns those
        // two.
        throw new java.lang.IllegalArgumentException();
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    Message message = messages.items.get(position);
    switch (viewHolder.getItemViewType()) {
      case 1:
        ((SentMessageHolder) viewHolder).bind(message);
        break;
      case 2:
        ((ReceivedMessageViewHolder) viewHolder).bind(message);
        break;
    }
  }

  @Override
  public int getItemViewType(int position) {
    // flag 2 selects the sent-message layout
    return (messages.items.get(position).flags & 2) != 0 ? 1 : 2;
  }

  @Override
  public long getItemId(int position) {
    return messages.items.get(position).id;
  }

  /**
   * Clears both bitmaps and detaches the player from recycled rows, so a reused holder neither
   * shows old images nor drives the shared player.
   */
  @Override
  public void onViewRecycled(RecyclerView.ViewHolder holder) {
    switch (holder.getItemViewType()) {
      case 1:
      case 2:
        ChatAttachmentViewHolder vh = (ChatAttachmentViewHolder) holder;
        vh.pictureView.setImageBitmap(null);
        vh.videoImageView.setImageBitmap(null);
        vh.audioPlayer.setPlayer(null);
        break;
    }
  }

  @Override
  public int getItemCount() {
    return messages.size();
  }

  public ChatMessageAdapter(ChatActivity activity, List<Message> messages) {
    this.activity = activity;

    // Messages are keyed by their id, which is the same value getItemId returns.
    this.messages = new IndexedList<Long, Message>() {
      @Override
      public Long keyOf(Message item) {
        return item.id;
      }
    };
    this.messages.items.addAll(messages);
    // dirty is set after every direct change to items.
    this.messages.dirty = true;

    this.selectedPosition = -1;

    DisplayMetrics metrics = AppUtils.getDisplayMetrics(this.activity);
    thumbWidth = (int) (metrics.widthPixels * 0.75f);
    thumbHeight = (int) (metrics.heightPixels * 0.33f);

    // enable stable ids
    setHasStableIds(true);
  }

  /**
   * Returns the position of the message. A message with an unknown id is appended and reported as
   * inserted. A message with a known id replaces the old one in place and is reported as changed.
   */
  public int addMessage(Message message) {
    int index = messages.indexOf(messages.keyOf(message));
    if(index < 0) {
      messages.items.add(message);
      messages.dirty = true;
      index = messages.size() - 1;
      notifyItemInserted(index);
    } else {
      messages.set(index, message);
      notifyItemChanged(index, null);
    }
    return index;
  }

  public void clearMessages() {
    messages.items.clear();
    messages.dirty = true;
    notifyDataSetChanged();
  }
}
