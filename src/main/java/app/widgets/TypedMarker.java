package app.widgets;

/**
 * Empty marker interface; T exists only in the type.
 */
public interface TypedMarker<T> {
}
