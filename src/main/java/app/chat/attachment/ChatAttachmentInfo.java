/*
 * Holds the attachment chosen for the next outgoing message: its type, flag bits, source URI, an
 * optional temporary file and a bundle of extra metadata. It is Parcelable, so the selection can
 * be carried through saved state and intents, and it provides the image source used to read the
 * data back. The same data flows into the preview for display and into the send task, which copies
 * it into the stored message.
 */
package app.chat.attachment;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;

import app.data.Message;
import app.data.SecureStorage;
import app.widgets.ParcelableBundle;
import app.widgets.image.ImageSource;
import app.widgets.image.UriSource;
import app.attachment.AttachmentMeta;

public class ChatAttachmentInfo implements Parcelable {
  private static final String TAG = "ChatAttachmentInfo";

  public Message.AttachmentType type;
  // bit 1: source is encrypted; bit 2: copy the source data into the attachment file
  public int flags;
  public Uri uri;
  public File tempFile;
  public ParcelableBundle extras;

  public ChatAttachmentInfo() {
    reset();
  }

  /**
   * Extras are copied into a new bundle, while uri and tempFile are shared with the source object.
   * Passing null throws at once instead of failing later on a field read.
   */
  public ChatAttachmentInfo(ChatAttachmentInfo copy) {
    if (copy == null) throw new NullPointerException();
    type = copy.type;
    flags = copy.flags;
    uri = copy.uri;
    tempFile = copy.tempFile;
    extras = copy.extras != null ? new ParcelableBundle(copy.extras) : null;
  }

  /**
   * Fields must be read in exactly the order writeToParcel writes them: type, flags, uri,
   * tempFile, extras. Changing one side without the other corrupts every later field.
   */
  private ChatAttachmentInfo(Parcel parcel) {
    type = (Message.AttachmentType) parcel.readSerializable();
    flags = parcel.readInt();
    uri = parcel.readParcelable(Uri.class.getClassLoader());
    tempFile = (File) parcel.readSerializable();
    extras = parcel.readParcelable(ParcelableBundle.class.getClassLoader());
  }


  public void setType(Message.AttachmentType type) {
    if (type == null) throw new NullPointerException();
    this.type = type;
  }

  public boolean isEncrypted() {
    return (flags & 1) != 0;
  }

  public void setExtras(AttachmentMeta meta) {
    extras = new ParcelableBundle(meta);
  }


  /**
   * Clears type to NONE, flags to 0, and uri and tempFile to null. Extras are left as they are.
   */
  public final void reset() {
    type = Message.AttachmentType.NONE;
    flags = 0;
    uri = null;
    tempFile = null;
  }

  /**
   * Does nothing when there is no temp file. A failed delete is only logged, and the tempFile
   * field keeps its value either way.
   */
  public final void deleteTempFile() {
    if (tempFile == null) return;
    if (!tempFile.delete()) Log.e(TAG, "Could not delete temp file: " + tempFile);
  }


  /**
   * When flag bit 1 is set, the source is given the decrypt transformation, so callers read
   * plaintext without handling encryption themselves.
   */
  public ImageSource createSource(Context context) {
    ImageSource source = new UriSource(context, uri);
    if (isEncrypted()) source.transformation = SecureStorage.decryptTransformation;
    return source;
  }


  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeSerializable(type);
    parcel.writeInt(flags);
    parcel.writeParcelable(uri, i);
    parcel.writeSerializable(tempFile);
    parcel.writeParcelable(extras, i);
  }

  public static final Creator<ChatAttachmentInfo> CREATOR = new Creator<ChatAttachmentInfo>() {
    @Override
    public ChatAttachmentInfo createFromParcel(Parcel parcel) {
      return new ChatAttachmentInfo(parcel);
    }

    @Override
    public ChatAttachmentInfo[] newArray(int i) {
      return new ChatAttachmentInfo[i];
    }
  };
}
