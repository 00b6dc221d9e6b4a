/*
 * A ProtocolConnection whose callbacks all do nothing and whose isConnected returns false. Because
 * ProtocolClient.receive checks isConnected after each dispatch, an instance that is used
 * unchanged stops the receive loop after the first non-EOF message. A subclass can override only
 * the callbacks it needs and must override isConnected to keep receiving.
 */
package app.crypto.protocol;

public class EmptyProtocolListener implements ProtocolConnection {

    @Override
    public void onLoggedIn() {

    }

    @Override
    public void onPong() {

    }

    @Override
    public void onRestored() {

    }

    @Override
    public void onLoginFailed() {

    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void onAttachment(FileChunk fileChunk) {

    }

    @Override
    public void onAttachmentAcked(Token token) {

    }

    @Override
    public void onMessage(Envelope envelope) {

    }

    @Override
    public void onMessageAck(Peer peer) {

    }

    @Override
    public void onRequestFailed(ProtocolVersion version) {

    }

    @Override
    public void onRequestSucceeded(Command command) {

    }

    @Override
    public void onRegistered(String accountId) {

    }

    @Override
    public void onPublicKeyFailed(String accountId, Command command) {

    }

    @Override
    public void onPublicKey(String accountId, byte[] key) {

    }

    @Override
    public void onAttachmentFailed(FileChunk fileChunk) {

    }
}
