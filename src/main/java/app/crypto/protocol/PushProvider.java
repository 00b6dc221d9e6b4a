/*
 * Push providers by numeric code, where NONE at 0 stands for no provider.
 */
package app.crypto.protocol;

public enum PushProvider {
    NONE(0),
    FCM(1);

    public int code;

    PushProvider(int code) {
        this.code = code;
    }
}
