package app.crypto.protocol;

/**
 * Transport for protocol traffic. Account-scoped sends name their target account explicitly, and
 * the others use the connection's current account.
 */
public interface ProtocolConnection {
    void connect();

    void setAccount(String id);

    void sendData(String account, byte[] data);

    void sendCommandFor(String account, Command command);

    void sendRegistration(FileChunk chunk);

    void sendRequest(Token chunk);

    void sendMessage(Envelope message);

    void sendPeer(Peer peer);

    void setProtocolVersion(ProtocolVersion version);

    void sendCommand(Command command);

    void disconnect();

    void sendResponse(FileChunk chunk);

    void close();

    boolean isConnected();

    void start();
}
