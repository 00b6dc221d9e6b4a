/*
 * Callbacks for protocol outcomes: login, registration and restore results; received public keys;
 * messages and their acknowledgements; attachment chunks; pongs; and request success or failure.
 * isConnected is the only member that returns a value.
 */
package app.crypto.protocol;

public interface ProtocolConnection {
    void onLoginFailed();

    void onRegistered(String id);

    void onPublicKey(String account, byte[] data);

    void onPublicKeyFailed(String account, Command command);

    void onAttachment(FileChunk chunk);

    void onAttachmentAcked(Token chunk);

    void onMessage(Envelope message);

    void onMessageAck(Peer peer);

    void onRequestFailed(ProtocolVersion version);

    void onRequestSucceeded(Command command);

    void onPong();

    void onAttachmentFailed(FileChunk chunk);

    void onRestored();

    boolean isConnected();

    void onLoggedIn();
}
