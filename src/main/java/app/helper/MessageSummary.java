/*
 * Folds a list of messages into what a combined notification needs: a count per contact name, one
 * line per message, the largest id and send time, and the messages grouped by contact ident. Each
 * line shows the contact name in bold before the message's notification text. Both maps are
 * LinkedHashMaps, so iteration follows the order in which each contact first appears in the list.
 */
package app.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import app.data.ContactDao;
import app.data.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageSummary {
    /**
     * Keyed by display name rather than ident, so two contacts with the same name are counted
     * together.
     */
    public Map<String, Integer> countByContact = new LinkedHashMap<>();
    public List<CharSequence> lines = new ArrayList<>();
    /**
     * Holds the largest msg.id seen; it and latestUpdated stay 0 for an empty list.
     */
    public long latestTimestamp;
    public long latestUpdated;
    public Map<String, List<Message>> messagesByContact = new LinkedHashMap<>();

    public MessageSummary(Context context, List<Message> messages) {
        ContactDao contactDao = ContactDao.getInstance();
        for(Message msg : messages) {
            String ident = msg.contact;

            String name = contactDao.getContactName(ident);
            Integer count = countByContact.get(name);
            if(count == null) count = 0;
            countByContact.put(name, ++count);

            String content = NotificationHelper.getNotificationText(context, msg);
            SpannableString spannable = new SpannableString(name + " " + content);
            // Only the name prefix, characters 0 to name.length(), is bold.
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            lines.add(spannable);

            if(msg.id > latestTimestamp) {
                latestTimestamp = msg.id;
            }
            if(msg.sendTime > latestUpdated) {
                latestUpdated = msg.sendTime;
            }

            List<Message> contactMsgs = messagesByContact.get(ident);
            if(contactMsgs == null) {
                contactMsgs = new ArrayList<>();
                messagesByContact.put(ident, contactMsgs);
            }

            contactMsgs.add(msg);
        }
    }
}
