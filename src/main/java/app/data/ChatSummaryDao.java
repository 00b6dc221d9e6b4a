/*
 * Builds the chat list: one row per contact, holding that contact's newest timed message, its
 * decrypted name and a count of messages with FLAGS bit 1 set and READ 0. loadChats runs one
 * nested query on a reference-counted connection from DaoBase, maps each row through readSummary
 * and sorts the list newest first. The connection is released and the cursor closed in nested
 * finally blocks, even when decryption throws.
 */
package app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatSummaryDao extends DaoBase {
    public static ChatSummaryDao instance = null;

    public static ChatSummaryDao getInstance() {
        synchronized (ChatSummaryDao.class) {
            if (instance == null) {
                instance = new ChatSummaryDao();
            }

            return instance;
        }
    }

    /**
     * The query first takes each contact's largest non-null SEND_TS, then the largest _id among
     * messages at that time to break ties. It inner-joins contacts, so messages from accounts with
     * no contacts row are left out. The LEFT JOIN leaves unread NULL for contacts with no matching
     * messages.
     */
    public List<ChatSummary> loadChats(int limit) {
        final SQLiteDatabase db = openReadable();

        try {
            final Cursor cursor;

            // A limit of 0 or less means no LIMIT clause and every chat is returned; for example,
            // 5 caps the result at five rows.
            if (limit > 0) {
                cursor = db.rawQuery("SELECT chats.*, r.unread as unread " +
                        "FROM (SELECT m.*, c.NAME as NAME " +
                        "FROM messages as m,contacts as c,(" +
                        "SELECT max(n._id) as id FROM messages as n, (" +
                        "SELECT max(SEND_TS) as ts, CONTACT FROM messages " +
                        "WHERE SEND_TS IS NOT NULL " +
                        "GROUP BY CONTACT) as t " +
                        "WHERE n.SEND_TS= t.ts AND n.CONTACT= t.CONTACT " +
                        "GROUP BY n.CONTACT) as i " +
                        "WHERE m._id= i.id AND m.CONTACT= c.ACCOUNT " +
                        "ORDER BY SEND_TS DESC) as chats " +
                        "LEFT JOIN (" +
                        "SELECT count(*) as unread,CONTACT FROM messages " +
                        "WHERE (FLAGS & 1) != 0 AND READ == 0 " +
                        "GROUP BY CONTACT" +
                        ") as r ON chats.CONTACT= r.CONTACT " + "LIMIT " + limit, null);
            } else {
                cursor = db.rawQuery("SELECT chats.*, r.unread as unread " +
                        "FROM (SELECT m.*, c.NAME as NAME " +
                        "FROM messages as m,contacts as c,(" +
                        "SELECT max(n._id) as id FROM messages as n, (" +
                        "SELECT max(SEND_TS) as ts, CONTACT FROM messages " +
                        "WHERE SEND_TS IS NOT NULL " +
                        "GROUP BY CONTACT) as t " +
                        "WHERE n.SEND_TS= t.ts AND n.CONTACT= t.CONTACT " +
                        "GROUP BY n.CONTACT) as i " +
                        "WHERE m._id= i.id AND m.CONTACT= c.ACCOUNT " +
                        "ORDER BY SEND_TS DESC) as chats " +
                        "LEFT JOIN (" +
                        "SELECT count(*) as unread,CONTACT FROM messages " +
                        "WHERE (FLAGS & 1) != 0 AND READ == 0 " +
                        "GROUP BY CONTACT" +
                        ") as r ON chats.CONTACT= r.CONTACT", null);
            }

            try {
                final List<ChatSummary> result = new ArrayList<ChatSummary>();

                while (cursor.moveToNext()) {
                    result.add(readSummary(cursor));
                }
                // SQLite need not keep the subquery's order through the join, so newest first is
                // made sure of here.
                Collections.sort(result, new Comparator<ChatSummary>() {
                    @Override
                    public int compare(ChatSummary a, ChatSummary b) {
                        // Arguments are reversed to sort newest first; Collections.sort is stable,
                        // so equal timestamps keep their cursor order.
                        return Long.compare(b.sendTimestamp, a.sendTimestamp);
                    }
                });

                return result;
            } finally {
                cursor.close();
            }
        } finally {
            release(db);
        }
    }

    /**
     * NAME and BODY are decrypted through decryptText, which throws CryptoRuntimeException on
     * failure; an unknown ATTACHMENT_TYPE code maps to NONE.
     */
    public final ChatSummary readSummary(Cursor cursor) {
        final ChatSummary cs = new ChatSummary();
        cs.contact = cursor.getString(cursor.getColumnIndexOrThrow("CONTACT"));
        cs.name = decryptText(cursor.getBlob(cursor.getColumnIndexOrThrow("NAME")));
        cs.body = decryptText(cursor.getBlob(cursor.getColumnIndexOrThrow("BODY")));
        cs.sendTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("SEND_TS"));
        cs.unreadCount = cursor.getInt(cursor.getColumnIndexOrThrow("unread"));
        cs.attachmentType = Message.AttachmentType.fromCode(cursor.getInt(cursor.getColumnIndexOrThrow("ATTACHMENT_TYPE")));
        return cs;
    }
}
