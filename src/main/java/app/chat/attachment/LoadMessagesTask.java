/*
 * Runs a database query in the background and hands the resulting messages to the activity on
 * completion. The first task argument is the contact to match. The store connection is always
 * released, even when the query throws.
 */
package app.chat.attachment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.data.Message;
import app.data.MessageStore;
import app.data.TimestampComparator;
import app.ui.ActivityTask;
import org.garlavio.messenger.chat.ChatActivity;

/**
 * Loads the messages of one contact whose _id is greater than afterId. The result goes to
 * ChatActivity.setMessages.
 */
public class LoadMessagesTask extends ActivityTask<ChatActivity, String, List<Message>> {
  public long afterId;
  public int limit;

  public LoadMessagesTask(ChatActivity activity, long afterId, int limit) {
    super(activity);

    this.afterId = afterId;
    this.limit = limit;
  }

  @Override
  public List<Message> doInBackground(String... select) {
    MessageStore db = MessageStore.getInstance();
    String contentTo = select[0];
    long afterId = this.afterId;
    int limit = this.limit;

    List<Message> out = null;
    SQLiteDatabase connection = db.openReadable();
    try {
      String sort = null;
      String paging = null;
      // With a positive limit, rows are taken newest first by SEND_TS and capped at limit, which
      // yields the latest limit messages. With a limit of zero or less, there is no ordering and
      // no cap.
      if(limit > 0)  {
        sort = "SEND_TS DESC";
        paging = String.valueOf(limit);
      }

      String selection = "CONTACT= ? AND _id > ?";
      String[] selectArgs = new String[] {contentTo, String.valueOf(afterId)};
      // The cursor is closed by try-with-resources, and the connection is released in the finally
      // block below.
      try(Cursor cursor = connection.query("messages", null, selection, selectArgs, null, null, sort, paging)) {
        out = new ArrayList<>();
        while (cursor.moveToNext()) {
          out.add(db.readMessage(cursor));
        }
        // The rows are re-sorted in memory, so their final order is set by this comparator rather
        // than by the query's DESC order.
        Collections.sort(out, new TimestampComparator(db));
      }
    } finally {
      db.release(connection);
    }

    return out;
  }

  @Override
  public void onResult(List<Message> messages) {
    activity.setMessages(messages);
  }
}
