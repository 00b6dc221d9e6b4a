/*
 * Holds a numeric value together with an int index, both final.
 */
package app.pair;

public class ValueIndexPair<T extends Number> {
    public final T value;
    public final int index;
    public ValueIndexPair(T value, int index) {
        this.value = value;
        this.index = index;
    }
}
