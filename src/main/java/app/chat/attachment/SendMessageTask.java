/*
 * Sends a composed message off the UI thread. It copies the pending attachment into the message,
 * saving its data to an attachment file where required. It then inserts the message into the
 * store, announces it and schedules compression for an attachment that is not yet compressed. On
 * any failure, a saved attachment file is deleted and an error result is returned. The temporary
 * file and the pending attachment are cleared afterwards, except when a successful send left the
 * attachment uncompressed.
 */
package app.chat.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.data.Message;
import app.data.MessageStore;
import app.helper.AppUtils;
import app.helper.ConnectionManager;
import app.ui.BaseActivity;
import app.ui.RetainableTask;
import app.ui.TaskResult;
import app.widgets.image.ExifMode;
import app.widgets.image.ImageSource;
import app.attachment.AttachmentDataImpl;
import app.attachment.AttachmentMeta;
import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.worker.AttachmentCompressionWorker;

public class SendMessageTask extends RetainableTask<Message> {
  public ChatAttachmentInfo attachment;

  @Override
  public TaskResult compute(Message[] arg) {
    TaskResult result;

    final Messenger context = Messenger.getInstance();
    final Message message = arg[0];

    boolean deleteTemp = true;

    try {
      prepareAttachment(context, attachment, message);

      boolean success = false;
      // The insert is tried up to five times. If every try fails, an IOException is thrown, which
      // goes through the error path below.
      for (int i = 0; i < 5; i++) {
        if (MessageStore.getInstance().insertMessage(message)) {
          success = true;
          break;
        }
      }
      if (!success) throw new IOException("Could not insert message");

      ConnectionManager.broadcastNewMessage(context, message);
      ConnectionManager.broadcastPendingMessage(context);

      enqueueCompression(context, message);

      // After success, the temp file is kept unless the attachment was saved as a compressed file,
      // because otherwise the message still refers to its source by the UR key.
      deleteTemp = message.attachmentState == Message.AttachmentState.COMPRESSED;
      result = TaskResult.empty();
    } catch (Exception e) {
      Log.e("ChatMessageSendTask", "doWork", e);

      // Only a file that prepareAttachment actually saved is removed. A failure while deleting is
      // logged and does not replace the original error.
      if (message.attachmentFile != null) try {
        AppUtils.deleteAttachment(context, message.attachmentFile);
      } catch (IOException deleteError) {
        Log.e("ChatMessageSendTask", "deleteAttachmentFile", deleteError);
      }

      result = TaskResult.ofError(e.getMessage());
    } finally {
      // On the error path deleteTemp is still true, so a failed send always drops the temp file
      // and resets the pending attachment.
      if (deleteTemp) {
        attachment.deleteTempFile();
        attachment.reset();
      }
    }
    return result;
  }

  /**
   * Does nothing below API 18 and for messages without an attachment or already compressed.
   * Otherwise it enqueues one unconstrained compression job that carries only MESSAGE_ID.
   */
  public final void enqueueCompression(Context context, Message message) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;

    if (message.attachmentType != Message.AttachmentType.NONE && message.attachmentState != Message.AttachmentState.COMPRESSED) {
      long messageId = message.id;

      Map<String, Object> data = new HashMap<>();
      data.put("MESSAGE_ID", messageId);

      Data inputData = new Data.Builder().putAll(data).build();
      OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(AttachmentCompressionWorker.class).setConstraints(Constraints.NONE);
      builder.setInputData(inputData);
      OneTimeWorkRequest request = builder.build();

      WorkManager.getInstance(context).enqueue(request);
    }
  }

  /**
   * Fills message.attachmentMeta from info. Does nothing when info is null or its type is NONE.
   * Throws IOException when the image cannot be decoded or saved.
   */
  public final void prepareAttachment(Context context, ChatAttachmentInfo info, Message message) throws IOException {
    if (info == null) return;
    Message.AttachmentType type = info.type;
    if (type == Message.AttachmentType.NONE) return;

    File file = null;

    // An existing metadata object is reused. Only the keys written below change.
    if (message.attachmentMeta == null) message.attachmentMeta = new AttachmentDataImpl();
    AttachmentMeta attm = message.attachmentMeta;

    switch (type) {
      case IMAGE:
        ImageSource source = info.createSource(context);
        byte[] rawData;
        // Bit 2 copies the decoded bytes unchanged. Without it, the image is decoded within
        // 1024×1024 px using EXIF orientation and re-encoded as JPEG at quality 80, so the saved
        // file is always a JPEG.
        if ((info.flags & 2) != 0) {
          rawData = AppUtils.readAllBytes(source.openDecodedStream());
        } else {
          Bitmap bitmap = AppUtils.decodeOrientedBitmap(source, 1024, 1024, ExifMode.EXIF);
          if (bitmap == null) throw new IOException("Could not save attachment");
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
          rawData = bos.toByteArray();
        }
        file = AppUtils.saveAttachment(context, new ByteArrayInputStream(rawData));
        break;
      case AUDIO:
      case VIDEO: {
        // Audio and video are saved only when bit 2 is set. Their duration is copied from the
        // extras key DU in either case.
        if ((info.flags & 2) != 0) file = AppUtils.saveAttachment(context, info.createSource(context).openDecodedStream());
        long duration = info.extras.getLong("DU");
        AttachmentDataImpl data = (AttachmentDataImpl) attm;
        data.checkKey("DU");
        data.values.put("DU", duration);
        break;
      }
      case FILE: {
        // Files are always saved. The name under NA is copied, and it is removed when the extras
        // have none.
        file = AppUtils.saveAttachment(context, info.createSource(context).openDecodedStream());

        String fileName = info.extras.getString("NA");
        AttachmentDataImpl data = (AttachmentDataImpl) attm;
        data.checkKey("NA");
        if (fileName != null) {
          data.values.put("NA", fileName);
        } else {
          data.values.remove("NA");
        }
        break;
      }
      default:
        throw new UnsupportedOperationException();
    }

    message.attachmentType = type;
    // A saved file sets attachmentFile, marks the state COMPRESSED and records its size under SI.
    // Without a file, the source URI is stored under UR and the state is unchanged, so
    // enqueueCompression schedules work. For example, audio without bit 2 takes this second path.
    if (file != null) {
      message.attachmentFile = file.getName();
      message.attachmentState = Message.AttachmentState.COMPRESSED;
      long size = file.length();
      AttachmentDataImpl data = (AttachmentDataImpl) attm;
      data.checkKey("SI");
      data.values.put("SI", size);
    } else {
      String uriString = info.uri.toString();
      AttachmentDataImpl data = (AttachmentDataImpl) attm;
      data.checkKey("UR");
      if (uriString != null) {
        data.values.put("UR", uriString);
      } else {
        data.values.remove("UR");
      }
    }
  }

  public SendMessageTask(BaseActivity context, int taskId, ChatAttachmentInfo attachment) {
    super(context, taskId);
    this.attachment = attachment;
  }
}
