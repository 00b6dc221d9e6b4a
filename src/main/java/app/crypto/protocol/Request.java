/*
 * Abstract base for outgoing requests. All parameters live in one attribute map, created with each
 * instance and cast to AttachmentDataImpl on every write. Each setter first removes the key's
 * earlier value, so calling it again leaves only the latest value.
 */
package app.crypto.protocol;

import app.attachment.AttachmentDataImpl;
import app.attachment.AttachmentMeta;

public abstract class Request {
    public AttachmentMeta fields = new AttachmentDataImpl();

    public void setAccount(String id) {
        AttachmentDataImpl data = (AttachmentDataImpl) fields;
        data.remove("ACCOUNT");
        data.putString("ACCOUNT", id);
    }

    public void setPassword(String password) {
        AttachmentDataImpl data = (AttachmentDataImpl) fields;
        data.remove("PASSWORD");
        data.putString("PASSWORD", password);
    }

    /**
     * Stored in the map as a boxed Integer, not through a typed put method.
     */
    public void setProtocol(int protocol) {
        AttachmentDataImpl data = (AttachmentDataImpl) fields;
        data.remove("PROTOCOL");
        Integer value = protocol;
        data.values.put("PROTOCOL", value);
    }

    /**
     * Stores the command's one-byte code, not the enum, e.g. LOGIN as (byte) 3.
     */
    public void setCommand(Command command) {
        AttachmentDataImpl data = (AttachmentDataImpl) fields;
        data.remove("RQ");
        Byte value = command.toByte();
        data.values.put("RQ", value);
    }
}
