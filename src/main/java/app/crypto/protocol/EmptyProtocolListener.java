package app.crypto.protocol;

/**
 * No-op ProtocolConnection. isConnected always returns false, so ProtocolClient.receive returns
 * after dispatching one message to this listener.
 */
public class EmptyProtocolListener implements ProtocolConnection {

    @Override
    public void start() {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public void close() {

    }

    @Override
    public void connect() {

    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void sendRegistration(FileChunk fileChunk) {

    }

    @Override
    public void sendRequest(Token token) {

    }

    @Override
    public void sendMessage(Envelope envelope) {

    }

    @Override
    public void sendPeer(Peer peer) {

    }

    @Override
    public void setProtocolVersion(ProtocolVersion version) {

    }

    @Override
    public void sendCommand(Command command) {

    }

    @Override
    public void setAccount(String accountId) {

    }

    @Override
    public void sendCommandFor(String accountId, Command command) {

    }

    @Override
    public void sendData(String accountId, byte[] key) {

    }

    @Override
    public void sendResponse(FileChunk fileChunk) {

    }
}
