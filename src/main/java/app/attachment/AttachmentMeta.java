package app.attachment;

/**
 * Read access to a field bundle: the payload of every protocol frame and the metadata of an
 * attachment. Absent keys read as null, 0 or false.
 */
public interface AttachmentMeta {
    String getString(String key);

    long getLong(String key);

    byte getByte(String key);

    byte[] getBytes(String key);

    boolean getBoolean(String key);
}
