package app.protocol;

/**
 * Outcome of one MessageParser.parse call. ProtocolClient compares ordinals, so the order stays:
 * COMPLETE, AGAIN, INVALID.
 */
public enum ParseResult {
    COMPLETE,
    AGAIN,
    INVALID
}
