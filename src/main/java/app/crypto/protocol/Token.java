/*
 * Wraps the token string of an attachment acknowledged by the server.
 */
package app.crypto.protocol;

public class Token {
    public String value;

    public Token(String value) {
        this.value = value;
    }
}
