/*
 * Finds a contact's messages that are not yet notified and have bit 1 set in FLAGS. It marks them
 * notified up to the highest id among them, then updates that contact's notification.
 */
package app.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.data.Message;
import app.data.MessageStore;

import java.util.ArrayList;
import java.util.List;

public class MarkContactReadTask extends StorageTask {

    public String contact;

    public MarkContactReadTask(String contact) {
        super();
        this.contact = contact;
        // Set here so the base task always refreshes all notifications after process.
        refreshNeeded = true;
    }

    @Override
    public void process(Context context, MessageStore dao) {
        String contact = this.contact;

        SQLiteDatabase db = dao.openReadable();
        List<Message> messages;
        try {
            // Matches rows for this contact with NOTIFIED 0 and bit value 1 in FLAGS, oldest
            // received first.
            Cursor c = db.query(
                    "messages",
                    null,
                    "CONTACT= ?"
                            + " AND "
                            + "NOTIFIED= 0"
                            + " AND ("
                            + "FLAGS & ?)"
                            + " != 0",
                    new String[]{contact, String.valueOf(1)},
                    null, null, "RECV_TS ASC");
            try {
                messages = new ArrayList<Message>();
                while (c.moveToNext()) {
                    Message m = dao.readMessage(c);
                    messages.add(m);
                }
            } finally {
                // Closing the cursor before the database is released keeps the handle valid while
                // rows are read.
                c.close();
            }
        } finally {
            dao.release(db);
        }

        // mark notification up to the specified message ID
        long newest = 0l;
        // Picks the largest id rather than the last row, since rows are ordered by receive time,
        // not id. With ids 7, 12 and 9 the result is 12. With no rows it stays 0.
        for (Message m : messages) {
            if (m.id > newest)
                newest = m.id;
        }

        dao.markContactNotified(this.contact, newest);
        NotificationHelper.notifyIfNewer(context, this.contact, newest);
    }
}
