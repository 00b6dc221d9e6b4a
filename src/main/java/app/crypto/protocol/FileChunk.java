/*
 * Pairs an attachment token with its bytes; ProtocolClient sets data to null for failed chunks.
 */
package app.crypto.protocol;

public class FileChunk {
    public String name;
    public byte[] data;

    public FileChunk(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }
}
