/*
 * Static helpers for attachment intents and file names. They build a two-step forward flow that
 * picks a contact and then opens the chat, a system create-document request, and a name stamped
 * with the current date and time.
 */
package app.chat.attachment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.garlavio.messenger.chat.ChatActivity;
import org.garlavio.messenger.contact.ContactSelectActivity;

import app.ui.LaunchIntent;

public class AttachmentUtils {
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss");

    /**
     * Initialize a forward intent that first asks for a contact.
     */
    public static Intent createForwardIntent(Context context, String text, Uri attachmentUri, String attachmentType) {
        // Intent that will receive the contact to forward the attachment to.
        Intent sendIntent = new Intent(context, ChatActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing ChatActivity in the task to the front by
        // clearing the activities above it, instead of stacking another chat.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.putExtra("EXTRA_LOCAL_ATTACHMENT", true);
        sendIntent.setDataAndType(attachmentUri, attachmentType);

        // The chat intent is wrapped and carried as the contact picker's next target. The two
        // field-name extras tell the picker which extra keys to fill with the chosen contact's id
        // and name before it launches that target.
        LaunchIntent nextTarget = new LaunchIntent(sendIntent, LaunchIntent.defaultFlags);
        Intent selectIntent = new Intent(context, ContactSelectActivity.class);
        selectIntent.putExtra("EXTRA_NEXT_TARGET", nextTarget);
        selectIntent.putExtra("EXTRA_NEXT_FIELD_ID", "EXTRA_CONTACT_ID");
        selectIntent.putExtra("EXTRA_NEXT_FIELD_NAME", "EXTRA_CONTACT_NAME");

        return selectIntent;
    }

    /**
     * ACTION_CREATE_DOCUMENT exists only from API 19, so callers must check the SDK level before
     * using this.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Intent createDocumentIntent(String fileName, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        intent.setType(mimeType);

        return intent;
    }

    public static String timestampedName(String extension) {
        StringBuilder builder = new StringBuilder();
        // SimpleDateFormat is not thread-safe, so every use of the shared instance locks on it.
        synchronized (fileNameFormat) {
            builder.append(fileNameFormat.format(new Date()));
        }
        // A null or empty extension gives a bare timestamp with no trailing dot; "mp4" gives the
        // timestamp followed by ".mp4".
        if (extension != null && ! extension.isEmpty()) {
            builder.append(".")
                .append(extension);
        }
        return builder.toString();
    }
}
