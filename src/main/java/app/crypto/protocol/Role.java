/*
 * Roles by numeric code: INVALID 0, CLIENT 1, SERVER 2. Peer's constructor requires a non-null
 * one.
 */
package app.crypto.protocol;

public enum Role {
    INVALID(0),
    CLIENT(1),
    SERVER(2);

    public int code;

    Role(int code) {
        this.code = code;
    }
}
