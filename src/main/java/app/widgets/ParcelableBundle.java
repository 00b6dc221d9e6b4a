/*
 * Carries attachment metadata through an Android Parcel as a length-prefixed byte array made by
 * AttachmentSerializer. writeToParcel writes the length, or 0 when serialize returns null, and
 * then the bytes. The Parcel constructor reads that length and deserializes only when it is
 * positive, so a 0 gives an empty bundle. Both constructors fill the bundle through copyFrom.
 */
package app.widgets;

import android.os.Parcel;
import android.os.Parcelable;

import app.attachment.AttachmentDataImpl;
import app.attachment.AttachmentMeta;
import app.crypto.protocol.CryptoException;

import codec.AttachmentSerializer;

import java.util.Collections;

public class ParcelableBundle extends AttachmentDataImpl implements Parcelable {
	public static final Creator<ParcelableBundle> CREATOR = new Creator<ParcelableBundle>() {
		@Override
		public ParcelableBundle createFromParcel(Parcel in) {
			return new ParcelableBundle(in);
		}

		@Override
		public ParcelableBundle[] newArray(int size) {
			return new ParcelableBundle[size];
		}
	};

	protected ParcelableBundle(Parcel in) {
		int length = in.readInt();
		if (length > 0) {
			byte[] buffer = new byte[length];
			in.readByteArray(buffer);
			try {
				copyFrom(AttachmentSerializer.deserialize(buffer));
			} catch (CryptoException e) {
				// createFromParcel cannot throw checked exceptions, so a CryptoException from
				// deserialize is rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
	}

	public final void copyFrom(AttachmentMeta meta) {
		// The cast requires meta to be an AttachmentDataImpl; any other AttachmentMeta fails with
		// ClassCastException.
		AttachmentDataImpl d = (AttachmentDataImpl) meta;
		for (String key : Collections.unmodifiableSet(d.values.keySet())) {
			d.accessKey(key);
			Object value = d.values.get(key);
			this.accessKey(key);
			put(key, value);
		}
	}

	public ParcelableBundle(AttachmentMeta meta) {
		if (meta == null) throw new NullPointerException();
		copyFrom(meta);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		byte[] buffer = AttachmentSerializer.serialize(this);
		dest.writeInt(buffer != null ? buffer.length : 0);
		if (buffer != null) {
			dest.writeByteArray(buffer);
		}
	}
}
