/*
 * Holds a header and a content text; the constructor's id argument is not stored.
 */
package app.ui.about;

public class AboutEntry {
    public String header, content;

    @SuppressWarnings("unused")
    public AboutEntry(int id, String header, String content) {
        this.header = header;
        this.content = content;
    }
}
