/*
 * Keeps fields in one insertion-ordered map. Every typed setter funnels into put, which rejects a
 * null key before storing, and the getters convert leniently on the way out. Reads skip the key
 * check.
 */
package app.attachment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordered String to Object bundle. values, entries and fields are one map under three names;
 * the key checks reject only a null key.
 */
public class AttachmentDataImpl implements AttachmentMeta {
    public final Map<String, Object> values = new LinkedHashMap<>();
    public final Map<String, Object> entries = values;
    public final Map<String, Object> fields = values;

    public void checkKey(String key) {
        if (key == null)
            throw new NullPointerException("key");
    }

    public void validateKey(String key) {
        checkKey(key);
    }

    public void accessKey(String key) {
        checkKey(key);
    }

    public void putKey(String key) {
        checkKey(key);
    }

    public void clearField(String key) {
        remove(key);
    }

    public void remove(String key) {
        checkKey(key);
        values.remove(key);
    }

    public void put(String key, Object value) {
        checkKey(key);
        // A null value is stored as an entry. A repeated key replaces the value but keeps its
        // first position in iteration order.
        values.put(key, value);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void setString(String key, String value) {
        put(key, value);
    }

    public void setField(String key, String value) {
        put(key, value);
    }

    public void putBytes(String key, byte[] value) {
        put(key, value);
    }

    public void addValueWithKey(String key, Object value) {
        put(key, value);
    }

    @Override
    public String getString(String key) {
        Object value = values.get(key);
        // Any stored object is rendered with toString, so a byte array yields its default text
        // form, not its contents.
        return value != null ? value.toString() : null;
    }

    @Override
    public long getLong(String key) {
        Object value = values.get(key);
        // Any Number type is narrowed, so a stored Integer 5 reads as 5L, while a String "5" reads
        // as 0.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    @Override
    public byte getByte(String key) {
        Object value = values.get(key);
        // byteValue keeps only the low eight bits, so a stored 300 reads as 44.
        return value instanceof Number ? ((Number) value).byteValue() : 0;
    }

    @Override
    public byte[] getBytes(String key) {
        // An absent key gives null; a value of another type throws ClassCastException.
        return (byte[]) values.get(key);
    }

    @Override
    public boolean getBoolean(String key) {
        // Only a stored Boolean true gives true; the string "true" reads as false.
        return Boolean.TRUE.equals(values.get(key));
    }
}
