/*
 * Response kinds by numeric codes 0 to 7, with INVALID at 0.
 */
package app.crypto.protocol;

public enum ResponseType {
    INVALID(0),
    SUCCESS(1),
    FAILURE(2),
    MESSAGE(3),
    MESSAGE_ACK(4),
    PUBKEY(5),
    EOF(6),
    PONG(7);

    public int code;

    ResponseType(int code) {
        this.code = code;
    }
}
