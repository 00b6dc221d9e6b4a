/*
 * Builds three CREATE INDEX statements on messages for CONTACT, NOTIFIED and READ, each named
 * idx_messages_ plus the lowercase column, for example idx_messages_contact. MessengerDbHelper
 * runs all three when the database is created and the last two when upgrading from below version
 * 3.
 */
package app.data;

import android.provider.BaseColumns;

public final class MessageIndexes implements BaseColumns {
    /* Indexes on the messages table */
    public static final String contactIndexSql = new StringBuilder()
            .append("CREATE INDEX idx_messages_").append("CONTACT".toLowerCase())
            .append(" ON ").append("messages")
            .append("(").append("CONTACT").append(")")
            .toString();

    public static final String notifiedIndexSql = new StringBuilder()
            .append("CREATE INDEX idx_messages_").append("NOTIFIED".toLowerCase())
            .append(" ON ").append("messages")
            .append("(").append("NOTIFIED").append(")")
            .toString();

    public static final String readIndexSql = new StringBuilder()
            .append("CREATE INDEX idx_messages_").append("READ".toLowerCase())
            .append(" ON ").append("messages")
            .append("(").append("READ").append(")")
            .toString();
}
