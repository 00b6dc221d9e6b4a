package app.widgets;

/**
 * Callback for the result of a background check.
 */
public interface TypedMarker<T> {
    void onResult(T result);
}
