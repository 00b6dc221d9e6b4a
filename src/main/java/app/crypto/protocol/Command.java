/*
 * Commands with numeric codes 0 to 12. toByte keeps the low 8 bits, so each current code keeps its
 * value as a byte, e.g. PING becomes 10.
 */
package app.crypto.protocol;

public enum Command {
    INVALID(0),
    REGISTER(1),
    RESTORE(2),
    LOGIN(3),

    RECV_PUBKEY(4),

    SEND_MSG(5),
    ACK_MSG(6),
    ACK_MSG_ACK(7),

    RECV_ATTM(8),
    ACK_ATTM(9),
    PING(10),
    STORE_PUSH_TOKEN(11),
    CLEAR_PUSH_TOKEN(12);

    public int code;

    Command(int code) {
        this.code = code;
    }

    public byte toByte() {
        return (byte)(code & 0xFF);
    }
}
