/*
 * Robolectric tests of attachments in the chat screen. They cover the attach options and the error
 * shown when no app can handle one, the size limit and sending of a picked file, and a file going
 * from one phone through the server to another, where it is downloaded and exported. Chats come
 * from ChatTest, messages and syncing from MessagingTest, files from Documents, and switching
 * phones from Devices. pickFile feeds a uri straight into the attachment panel's result handler.
 * handles registers a fake app for an action so the chat has something to start.
 */
package org.garlavio.messenger;

import static org.garlavio.messenger.support.Flow.click;
import static org.garlavio.messenger.support.Flow.lastToast;
import static org.garlavio.messenger.support.Flow.text;
import static org.garlavio.messenger.support.Flow.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.file.Files;
import java.util.Arrays;

import app.chat.attachment.ChatAttachmentViewHolder;
import app.data.Message;
import app.helper.AppUtils;

import org.garlavio.messenger.chat.ChatActivity;
import org.garlavio.messenger.support.Devices;
import org.garlavio.messenger.support.Documents;
import org.garlavio.messenger.support.Flow;

@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {

    /** The attach button shows the options; an option with no app for it shows the code's error. */
    @Test
    public void attachOptions() throws Exception {
        ChatActivity chat = ChatTest.chat();
        click(chat, R.id.button_chat_attachment);
        GridView options = chat.findViewById(R.id.gridview_chat_attachment);
        assertEquals(View.VISIBLE, options.getVisibility());
        // The panel must list five options. The clicks below use the one at index 3.
        assertEquals(5, options.getAdapter().getCount());

        // No app is registered for that option yet, so it must show the not-supported dialog
        // instead of starting anything.
        options.performItemClick(null, 3, 0);
        assertEquals(chat.getString(R.string.err_function_not_supported), dialogMessage());

        // After a GET_CONTENT handler is registered, the panel is opened again and the same option
        // must start a pick for a result with that action.
        handles(Intent.ACTION_GET_CONTENT);
        click(chat, R.id.button_chat_attachment);
        options.performItemClick(null, 3, 0);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    }

    /** A file over 10 MiB is refused; a good one shows in the composer and is sent. */
    @Test
    public void fileTooLargeThenSent() throws Exception {
        ChatActivity chat = ChatTest.chat();
        // A file one byte over 10 MiB must be refused with a dialog whose message starts with the
        // size error.
        pickFile(chat, Documents.create("huge.bin", new byte[10 * 1024 * 1024 + 1]));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(dialogMessage().startsWith("File is too large"));

        pickFile(chat, Documents.create("notes.txt", "some notes".getBytes()));
        // The test waits until the composer holds a FILE attachment. The composer then shows the
        // name and the upper-case extension, and sending is enabled.
        waitUntil(() -> chat.getAttachment().type == Message.AttachmentType.FILE);
        assertEquals("notes.txt", text(chat, R.id.text_attm_name));
        assertEquals("TXT", text(chat, R.id.text_attm_extension));
        assertTrue(chat.sendButton.isEnabled());
        click(chat, R.id.conv_send);
        waitUntil(() -> MessagingTest.messagesWith(ChatTest.BOB).size() == 1);
        Message sent = MessagingTest.messagesWith(ChatTest.BOB).get(0);
        // The sent message is marked COMPRESSED, and its stored file must not equal the picked
        // bytes.
        assertEquals(Message.AttachmentState.COMPRESSED, sent.attachmentState);
        byte[] stored = Files.readAllBytes(AppUtils.getAttachmentFile(chat, sent.attachmentFile).toPath());
        assertFalse(Arrays.equals("some notes".getBytes(), stored));
    }

    /**
     * A file travels to the recipient through the server; the recipient downloads it from its
     * row and exports it, decrypted, to a document.
     */
    @Test
    public void fileTravelsDownloadsAndExports() throws Exception {
        String[] phones = MessagingTest.twoPhones();
        String alice = phones[0];
        String bob = phones[1];
        byte[] content = "the report, page one".getBytes();
        ChatActivity chat = ChatTest.open(bob);
        pickFile(chat, Documents.create("report.txt", content));
        waitUntil(() -> chat.getAttachment().type == Message.AttachmentType.FILE);
        click(chat, R.id.conv_send);
        waitUntil(() -> MessagingTest.messagesWith(bob).size() == 1);
        MessagingTest.sync();
        MessagingTest.sync();

        // From here the test acts as the receiving phone. After a sync, the message has arrived
        // with its attachment not yet available, and its row shows a download button.
        Devices.use("bob");
        MessagingTest.sync();
        Message received = MessagingTest.messagesWith(alice).get(0);
        assertEquals(Message.AttachmentType.FILE, received.attachmentType);
        assertFalse(received.isAttachmentAvailable());
        ChatActivity bobChat = ChatTest.open(alice);
        RecyclerView rows = bobChat.findViewById(R.id.chat_messages);
        waitUntil(() -> rows.getChildCount() == 1);
        View download = rows.getChildAt(0).findViewById(R.id.button_msg_attm_download);
        assertEquals(View.VISIBLE, download.getVisibility());
        // The download click must show the started toast, and one more sync must make the
        // attachment available.
        download.performClick();
        assertEquals(bobChat.getString(R.string.chat_download_started), lastToast());
        MessagingTest.sync();
        received = MessagingTest.messagesWith(alice).get(0);
        assertTrue(received.isAttachmentAvailable());

        Uri target = Documents.create("exported.txt", new byte[0]);
        handles(Intent.ACTION_CREATE_DOCUMENT);
        bobChat.exportMessage(received);
        Intent create = shadowOf(bobChat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The chat is recreated from its parcelled state while the picker is open.
        Bundle state = new Bundle();
        // Writing the saved state to a Parcel and reading it back checks that what the export
        // needs survives real parcelling, not just an in-memory Bundle.
        bobChat.onSaveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ChatActivity recreated = Robolectric.buildActivity(ChatActivity.class, bobChat.getIntent())
                .setup(parcel.readBundle(ChatActivity.class.getClassLoader())).get();
        // The picked document goes to the recreated chat. The exported file must then hold the
        // original plaintext.
        recreated.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(target));
        waitUntil(() -> bobChat.getString(R.string.chat_attm_export_success).equals(lastToast()));
        assertArrayEquals(content, Files.readAllBytes(Documents.file(target).toPath()));
    }

    static void pickFile(ChatActivity chat, Uri uri) {
        // The result goes directly to the attachment panel, as if a picker had returned the uri.
        chat.attachmentPanel.onActivityResult(102, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static String dialogMessage() {
        // Reads the message of the most recent dialog. It throws NullPointerException if no dialog
        // has been shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** An app on the phone that handles the action for documents of any type. */
    static void handles(String action) throws Exception {
        // A made-up picker component is added once. Each call gives it a filter for the action,
        // with the DEFAULT and OPENABLE categories and any MIME type, so intents for that action
        // resolve to it.
        ComponentName picker = new ComponentName("org.example.documents", "org.example.documents.Picker");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("*/*");
        packages.addIntentFilterForActivity(picker, filter);
    }
}
