/*
 * Orders messages by timestamp, ascending. It compares the values instead of subtracting them, so
 * large timestamps cannot overflow.
 */
package app.chat.attachment;

import java.util.Comparator;

import app.data.Message;

public class MessageTimeComparator implements Comparator<Message> {
  @Override
  public int compare(Message message, Message other) {
    long ts1 = message.getTimestamp();
    long ts2 = other.getTimestamp();
    return ts1 < ts2 ? -1 : ts1 > ts2 ? 1 : 0;
  }
}
