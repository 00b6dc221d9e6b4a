/*
 * Protocol versions by numeric code, with INVALID taking 0 as in the other code enums.
 */
package app.crypto.protocol;

public enum ProtocolVersion {
    INVALID(0),
    OLD_PROTOCOL(1);

    public int code;

    ProtocolVersion(int code) {
        this.code = code;
    }
}
