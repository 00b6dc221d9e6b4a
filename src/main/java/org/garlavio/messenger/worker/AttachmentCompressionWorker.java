/*
 * Compresses one message's audio or video attachment in the background. doWork reads the message
 * id, and downloadAndCompress transcodes the source URI from the attachment metadata into a
 * temporary file; if the result fits the size limit, compressAttachment saves it, rewrites the
 * message row and broadcasts the change. An exception or an oversized result goes through
 * markCompressionFailed, which sets the failed state and flag on the row. Once transcoding starts,
 * the temporary file and any file-scheme source are deleted whatever the outcome.
 */
package org.garlavio.messenger.worker;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.attachment.AttachmentDataImpl;
import app.compression.AdaptiveRateAudioCompression;
import app.compression.DefaultAudioCompression;
import app.compression.FixedRateAudioCompression;
import app.data.DaoBase;
import app.data.Message;
import app.data.MessageStore;
import app.helper.AppUtils;
import app.helper.ConnectionManager;

import codec.AttachmentSerializer;

import media.transcode.AudioTranscoder;
import media.transcode.AudioVideoTranscoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AttachmentCompressionWorker extends Worker {

    /**
     * Set by doWork first; markCompressionFailed and the progress broadcasts use it, while the row
     * update in compressAttachment uses msg.id.
     */
    public long messageId;


    public AttachmentCompressionWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public final void compressAttachment(Context context, Message msg, File compFile) throws IOException
    {
        InputStream compStream = new BufferedInputStream(new FileInputStream(compFile));
        // This reads the temp file while it still exists; downloadAndCompress deletes it only
        // afterwards, in its finally block.
        File dst = AppUtils.saveAttachment(context, compStream);
        msg.attachmentFile = dst.getName();
        msg.attachmentState = Message.AttachmentState.COMPRESSED;
        // store the compressed size and drop the source uri
        AttachmentDataImpl attachmentData = (AttachmentDataImpl) msg.attachmentMeta;
        attachmentData.checkKey("SI");
        // SI records the size of the saved copy, not of the source.
        attachmentData.values.put("SI", dst.length());
        attachmentData.checkKey("UR");
        attachmentData.values.remove("UR");

        DaoBase dao = MessageStore.getInstance();
        SQLiteDatabase db = dao.openWritable();
        try
        {
            ContentValues cv = new ContentValues();
            cv.put("ATTACHMENT_FILE", msg.attachmentFile);
            cv.put("ATTACHMENT_STATE", msg.attachmentState.code);
            // The metadata is serialized and then encrypted by the store before it is written.
            cv.put("ATTACHMENT_META", dao.encryptBytes(AttachmentSerializer.serialize(msg.attachmentMeta)));
            db.update("messages", cv, "_id= ?", new String[]{String.valueOf(msg.id)});
        }
        finally
        {
            // The database handle goes back to the store even if the update throws.
            dao.release(db);
        }

        ConnectionManager.broadcastChangedMessage(context, msg);
        Intent pendingMessageIntent = new Intent("org.garlavio.messenger.ACTION_PENDING_MESSAGE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(pendingMessageIntent);
    }

    @Override
    public Result doWork() {
        Object value = getInputData().getKeyValueMap().get("MESSAGE_ID");
        // A missing or non-Long value becomes -1.
        this.messageId = (value instanceof Long) ? (long)value : -1;

        try
        {
            downloadAndCompress();
        }
        catch (Exception exc)
        {
            Log.e("AttachmentCompression", exc.getMessage(), exc);
            markCompressionFailed();
        }
        // Success is returned even after a failure, so WorkManager does not retry; the failure
        // lives in the message row instead.
        return Result.success();
    }

    public final void downloadAndCompress() throws IOException
    {
        Message msg = MessageStore.getInstance().getMessage(messageId);
        if (msg == null)
        {
            // the message may have been deleted in the meantime
            return;
        }

        if (msg.attachmentMeta == null)
        {
            return;
        }
        String attachmentSource = ((AttachmentDataImpl) msg.attachmentMeta).getString("UR");

        if (attachmentSource == null)
        {
            return;
        }

        final Context context = getApplicationContext();
        Uri uri = Uri.parse(attachmentSource);
        File compressionTemp = null;
        try
        {
            // Created inside try so a later failure still reaches the finally block; if creation
            // throws, compressionTemp stays null and only the source is cleaned up.
            compressionTemp = AppUtils.createTempAttachment(context, ".tmp");
            AudioTranscoder audioTranscoder;
            switch (msg.attachmentType)
            {
                case AUDIO:
                    audioTranscoder = new AudioTranscoder();
                    audioTranscoder.setSourceUri(uri);
                    audioTranscoder.setOutputFile(compressionTemp);
                    audioTranscoder.audioConfiguration = new FixedRateAudioCompression(this);


                    audioTranscoder.setProgressListener((p)->ConnectionManager.broadcastAttachmentProgress(context, messageId, p));
                    audioTranscoder.run(context);
                    break;
                case VIDEO:
                    AudioVideoTranscoder videoCompressor = new AudioVideoTranscoder();
                    videoCompressor.setSourceUri(uri);
                    videoCompressor.setOutputFile(compressionTemp);
                    videoCompressor.audioConfiguration = new AdaptiveRateAudioCompression(this);
                    videoCompressor.renderTarget = new DefaultAudioCompression(this);
                    videoCompressor.setProgressListener((p)->ConnectionManager.broadcastAttachmentProgress(context, messageId, p));

                    videoCompressor.run(context);
                    break;
                default:
                    // Only AUDIO and VIDEO are compressed. This exception reaches doWork, which
                    // marks the message failed.
                    throw new IllegalStateException();
            }

            // 10 MiB limit for the compressed attachment
            if (compressionTemp.length() <= 10485760L)
            {
                compressAttachment(context, msg, compressionTemp);
            }
            else
            {
                // An oversized result is dropped without an exception, so doWork does not mark the
                // failure a second time.
                markCompressionFailed();
            }
        }
        finally
        {
            // The finally block runs before an exception reaches doWork, so the source is removed
            // even when compression fails.
            deleteLocalFile(uri);
            if (compressionTemp != null)
            {
                compressionTemp.delete();
            }
        }
    }

    public final void markCompressionFailed()
    {
        MessageStore dao = MessageStore.getInstance();
        SQLiteDatabase db = dao.openWritable();
        long msgId = messageId;
        // The OR keeps the other flag bits and adds 8: FLAGS 3 becomes 11, and a row already at 11
        // stays 11.
        try
        {
            // 8: internal flag for a failed compression
            db.execSQL("UPDATE messages SET ATTACHMENT_STATE= ?,FLAGS= FLAGS | ? WHERE _id= ?", new Object[]{
                    Message.AttachmentState.FAILED.code,
                    8,
                    msgId
            });
        }
        finally
        {
            dao.release(db);
        }

        // Read back after the update so the broadcast carries the failed state; a vanished row
        // broadcasts nothing.
        Message msg = dao.getMessage(messageId);
        if (msg != null)
        {
            ConnectionManager.broadcastChangedMessage(getApplicationContext(), msg);
        }
    }

    public final void deleteLocalFile(Uri uri)
    {
        // Only file-scheme URIs map to a local path; other schemes are left alone.
        if ("file".equals(uri.getScheme()))
        {
            new File(uri.getPath()).delete();
        }
    }
}
