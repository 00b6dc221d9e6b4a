package app.crypto.protocol;

public class Peer {
    public String alias;
    public String id;
    public Role role;
    public byte[] key;
    public boolean registered;
    public boolean verified;
    public long lastSeen;

    /**
     * id and role are required and alias may be null. A new peer starts without a key,
     * unregistered, unverified, with lastSeen 0.
     */
    public Peer(String alias, String id, Role role) {
        if (id == null || role == null)
            throw new NullPointerException();

        this.alias = alias;
        this.id = id;
        this.role = role;
        key = null;
        registered = false;
        verified = false;
        lastSeen = 0;
    }
}
