/*
 * Builds four UPDATE statements once, as constants, that fill ATTACHMENT_TYPE and ATTACHMENT_STATE
 * in messages from bits of FLAGS and ATTACHMENT_FLAGS; MessengerDbHelper runs them when upgrading
 * from below version 4.
 */
package app.data;

public final class AttachmentSql {
    /**
     * Every row with a nonzero ATTACHMENT_FLAGS is marked IMAGE, whatever the attachment actually
     * was.
     */
    public static final String attachmentTypeSql = new StringBuilder()
            .append("UPDATE messages SET ATTACHMENT_TYPE = ").append(Message.AttachmentType.IMAGE.code)
            .append(" WHERE ").append("ATTACHMENT_FLAGS").append(" > 0")
            .toString();

    /**
     * Needs FLAGS bit 1, ATTACHMENT_FLAGS bit 2 and a clear ATTACHMENT_FLAGS bit 4; with FLAGS 1,
     * ATTACHMENT_FLAGS 2 gives RETRIEVED, while 6 does not match and is left to the next
     * statement.
     */
    public static final String retrievedStateSql = new StringBuilder()
            .append("UPDATE messages SET ATTACHMENT_STATE = ").append(Message.AttachmentState.RETRIEVED.code)
            .append(" WHERE (").append("FLAGS").append(" & ").append(1).append(") != 0 AND (")
            .append("ATTACHMENT_FLAGS").append(" & ").append(2).append(") != 0 AND (")
            .append("ATTACHMENT_FLAGS").append(" & ").append(4).append(") == 0")
            .toString();

    public static final String acknowledgedStateSql = new StringBuilder()
            .append("UPDATE messages SET ATTACHMENT_STATE = ").append(Message.AttachmentState.ACKNOWLEDGED.code)
            .append(" WHERE (").append("FLAGS").append(" & ").append(1).append(") != 0 AND (")
            .append("ATTACHMENT_FLAGS").append(" & ").append(4).append(") != 0")
            .toString();

    public static final String compressedStateSql = new StringBuilder()
            .append("UPDATE messages SET ATTACHMENT_STATE = ").append(Message.AttachmentState.COMPRESSED.code)
            .append(" WHERE (").append("FLAGS").append(" & ").append(2).append(") != 0")
            .toString();
}
