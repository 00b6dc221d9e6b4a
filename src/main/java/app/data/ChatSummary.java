/*
 * Holds one chat-list row filled by ChatSummaryDao: a contact's latest message and its unread
 * count.
 */
package app.data;

public class ChatSummary {
    public String contact;
    public String name;
    public String body;
    public int unreadCount;
    public long sendTimestamp;
    public Message.AttachmentType attachmentType;

    public String getBody() {
        return body;
    }

    public Message.AttachmentType getAttachmentType() {
        return attachmentType;
    }
}
