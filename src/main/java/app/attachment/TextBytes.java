package app.attachment;

import java.nio.charset.StandardCharsets;

/** UTF-8 bytes of a text value, as the field codec writes them. */
public class TextBytes {
    public static byte[] toBytes(Object text) {
        return text == null ? null : text.toString().getBytes(StandardCharsets.UTF_8);
    }
}
