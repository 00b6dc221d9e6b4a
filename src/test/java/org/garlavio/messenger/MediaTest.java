/*
 * Exercises a chat's attachment path with Robolectric's native graphics, so bitmaps are really
 * encoded and decoded. Each test opens a chat with ChatTest.chat and feeds a document made by the
 * Documents helper into the chat's attachment panel. It then follows the stored message, the
 * chat's rows and the viewer screens. Picture sizes are checked by decoding the decrypted stored
 * file, durations are set through the platform's metadata reader, and playback is checked through
 * the ExoPlayer objects the screens expose.
 */
package org.garlavio.messenger;

import static org.garlavio.messenger.support.Flow.click;
import static org.garlavio.messenger.support.Flow.next;
import static org.garlavio.messenger.support.Flow.text;
import static org.garlavio.messenger.support.Flow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import app.chat.attachment.ChatAttachmentViewHolder;
import app.data.Message;
import app.data.MessageStore;
import app.data.SecureStorage;
import app.helper.AppUtils;
import app.helper.ConnectionManager;

import org.garlavio.messenger.chat.ChatActivity;
import org.garlavio.messenger.chat.ChatFullscreenImageActivity;
import org.garlavio.messenger.chat.ChatFullscreenVideoActivity;
import org.garlavio.messenger.contact.ContactSelectActivity;
import org.garlavio.messenger.support.Documents;
import org.garlavio.messenger.support.Flow;

/** Pictures, video and audio: checks, scaling, compression, viewers and the player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

    /**
     * A picked picture shows in the composer, is scaled to 1024 px and stored encrypted; its
     * viewer forwards it and exports it decrypted.
     */
    @Test
    public void imageScaledAndEncrypted() throws Exception {
        ChatActivity chat = ChatTest.chat();
        // The picture is a 2000 by 1500 PNG, wider than the 1024 px that storage allows.
        Uri picture = Documents.create("photo.png", png(2000, 1500));
        // Hands the picture to the panel as if the picker had returned it with RESULT_OK.
        chat.attachmentPanel.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(picture));
        // The panel loads the picture in the background, so the test waits until the attachment's
        // type turns IMAGE.
        waitUntil(() -> chat.getAttachment().type == Message.AttachmentType.IMAGE);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.image_chat_attachment_preview).getVisibility());
        click(chat, R.id.conv_send);
        waitUntil(() -> MessagingTest.messagesWith(ChatTest.BOB).size() == 1);
        Message sent = MessagingTest.messagesWith(ChatTest.BOB).get(0);
        // Only the bounds are decoded, taken from the decrypted stream of the stored file. Scaling
        // 2000 by 1500 to a width of 1024 uses a factor of 0.512, so the height 1500 becomes 768.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = SecureStorage.decryptStream(
                new FileInputStream(AppUtils.getAttachmentFile(chat, sent.attachmentFile)))) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        assertEquals(1024, bounds.outWidth);
        assertEquals(768, bounds.outHeight);

        RecyclerView rows = chat.findViewById(R.id.chat_messages);
        waitUntil(() -> rows.getChildCount() == 1);
        // Tapping the picture in the sent row opens the full screen viewer.
        rows.getChildAt(0).findViewById(R.id.image_msg_picture).performClick();
        ChatFullscreenImageActivity viewer = next(chat, ChatFullscreenImageActivity.class);
        // The viewer's title names the sender, which for one's own message is the self string.
        assertEquals(viewer.getString(R.string.chat_message_sender_self), viewer.getSupportActionBar().getTitle().toString());

        // Forwarding starts the contact picker.
        shadowOf(viewer).clickMenuItem(R.id.action_forward);
        assertEquals(ContactSelectActivity.class.getName(),
                shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        AttachmentTest.handles(Intent.ACTION_CREATE_DOCUMENT);
        // The export target is an empty document, and the viewer's CREATE_DOCUMENT request is
        // answered with it below.
        Uri target = Documents.create("exported.jpg", new byte[0]);
        shadowOf(viewer).clickMenuItem(R.id.action_export);
        Intent create = shadowOf(viewer).getNextStartedActivityForResult().intent;
        shadowOf(viewer).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        // The export runs in the background and reports its result by toast, so the test waits for
        // that toast.
        waitUntil(() -> viewer.getString(R.string.chat_attm_export_success).equals(Flow.lastToast()));
        byte[] exported = java.nio.file.Files.readAllBytes(Documents.file(target).toPath());
        assertEquals((byte) 0xFF, exported[0]);
        assertEquals((byte) 0xD8, exported[1]);
    }

    /** A video over 2 minutes and an audio over 5 are refused with the code's errors. */
    @Test
    public void durationLimits() throws Exception {
        ChatActivity chat = ChatTest.chat();
        // 121000 ms is one second over two minutes (120000 ms).
        Uri video = media("long.mp4", 121000);
        chat.attachmentPanel.handleVideo(video, 0);
        // The refusal appears as a dialog whose message starts with the code's own text.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && AttachmentTest.dialogMessage().startsWith("Video is too long"));
        // 301000 ms is one second over five minutes (300000 ms).
        Uri audio = media("long.m4a", 301000);
        chat.attachmentPanel.handleAudio(audio, 0);
        waitUntil(() -> AttachmentTest.dialogMessage().startsWith("Audio is too long"));
        // Neither refused file may become the chat's attachment.
        assertEquals(Message.AttachmentType.NONE, chat.getAttachment().type);
    }

    /**
     * A good audio shows with its duration, is queued to the compression worker on sending, which
     * stores it and reports its progress; it then plays in its row.
     */
    @Test
    public void audioCompressedThenPlays() throws Exception {
        ChatActivity chat = ChatTest.chat();
        // 65000 ms is 65 s, one minute and five seconds, which the panel must show as "01:05".
        Uri audio = media("voice.m4a", 65000);
        chat.attachmentPanel.handleAudio(audio, 0);
        waitUntil(() -> chat.getAttachment().type == Message.AttachmentType.AUDIO);
        assertEquals("01:05", text(chat, R.id.text_audio_duration));
        // The counter is made before sending, so every progress broadcast sent during compression
        // is counted.
        AtomicCounter progress = new AtomicCounter("org.garlavio.messenger.ACTION_ATTACHMENT_PROGRESS");
        click(chat, R.id.conv_send);
        waitUntil(() -> MessagingTest.messagesWith(ChatTest.BOB).size() == 1);
        // Only the compression worker, which WorkManager runs at once, stores an audio's file.
        waitUntil(() -> MessagingTest.messagesWith(ChatTest.BOB).get(0).attachmentState == Message.AttachmentState.COMPRESSED);
        assertTrue(progress.count.get() > 0);
        Message compressed = MessagingTest.messagesWith(ChatTest.BOB).get(0);
        assertEquals(Message.AttachmentState.COMPRESSED, compressed.attachmentState);

        RecyclerView rows = chat.findViewById(R.id.chat_messages);
        // The row must be bound to a message that already has its file before the load button can
        // play it.
        waitUntil(() -> rows.getChildCount() == 1
                && ((ChatAttachmentViewHolder) rows.getChildViewHolder(rows.getChildAt(0))).message.attachmentFile != null);
        ChatAttachmentViewHolder row = (ChatAttachmentViewHolder) rows.getChildViewHolder(rows.getChildAt(0));
        // Tapping load must create a player for the row and record this message's id as the last
        // one played.
        row.audioLoadButton.performClick();
        assertNotNull(row.audioPlayer.getPlayer());
        assertEquals(compressed.id, ChatActivity.lastPlayerId);
    }

    /** A received video opens from its row in the full screen viewer, which plays it to its end. */
    @Test
    public void videoViewerPlays() throws Exception {
        ChatActivity chat = ChatTest.chat();
        // The received video is built by hand: the clip is saved as an attachment and only the
        // file name is kept on the message, with state RETRIEVED.
        Message video = new Message(ChatTest.BOB);
        video.ident = "B23456789C.0005";
        video.flags = 1;
        video.sendTime = System.currentTimeMillis();
        video.fallbackTimestamp = video.sendTime;
        video.attachmentType = Message.AttachmentType.VIDEO;
        video.attachmentState = Message.AttachmentState.RETRIEVED;
        video.attachmentFile = AppUtils.saveAttachment(chat, new FileInputStream("src/test/data/clip.mp4")).getName();
        MessageStore.getInstance().insertMessage(video);
        // Broadcasting the new message makes the open chat show it without a sync.
        ConnectionManager.broadcastNewMessage(chat, video);
        RecyclerView rows = chat.findViewById(R.id.chat_messages);
        waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).findViewById(R.id.image_chat_attm_video).performClick();
        ChatFullscreenVideoActivity viewer = next(chat, ChatFullscreenVideoActivity.class);
        // The viewer's player must be the same one attached to its player view.
        assertEquals(viewer.player, viewer.playerView.getPlayer());
        // Until buffering ends, the player's duration and error are not yet settled.
        waitUntil(() -> viewer.player.getPlaybackState() != Player.STATE_BUFFERING);
        assertNull(viewer.player.getPlayerError());
        // The clip lasts 3000 ms.
        assertEquals(3000, viewer.player.getDuration());
        // the clock runs on until the end of the clip, which closes the viewer
        waitUntil(() -> {
            // Each poll moves the main looper's clock forward by 100 ms, so the player reaches the
            // clip's end and the viewer finishes.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return viewer.isFinishing();
        });
    }

    /**
     * Returns a width by height PNG of one solid colour, encoded at quality 100.
     */
    static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A media document whose duration the platform's metadata reader reports. */
    static Uri media(String name, long durationMs) throws Exception {
        // The document holds 4096 zero bytes. Only the duration matters, because the shadow
        // metadata reader answers from what addMetadata stored for this data source.
        Uri uri = Documents.create(name, new byte[4096]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return uri;
    }

    /**
     * Holds the counter that ChatTest.count returns for one broadcast action.
     */
    static class AtomicCounter {
        final java.util.concurrent.atomic.AtomicInteger count;

        AtomicCounter(String action) {
            count = ChatTest.count(action);
        }
    }
}
