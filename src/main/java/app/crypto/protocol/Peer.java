package app.crypto.protocol;

public class Peer {
    public String sender;
    public String messageId;
    public Role status;
    public byte[] mac;
    public boolean registered;
    public boolean verified;
    public long timestamp;

    /**
     * messageId and status are required and sender may be null. A new peer starts without a MAC,
     * unregistered, unverified, with timestamp 0.
     */
    public Peer(String sender, String messageId, Role status) {
        if (messageId == null || status == null)
            throw new NullPointerException();

        this.sender = sender;
        this.messageId = messageId;
        this.status = status;
        mac = null;
        registered = false;
        verified = false;
        timestamp = 0;
    }
}
