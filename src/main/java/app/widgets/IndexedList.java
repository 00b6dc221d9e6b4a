/*
 * Keeps items in insertion order plus a map from each item's key, given by the subclass's keyOf,
 * to its position. The add and set methods only mark the map dirty, and indexOf and getIndex
 * rebuild it before the next lookup, so a run of writes costs a single rebuild. The indexOfValue
 * method maps a value to its key first and then looks up that key.
 */
package app.widgets;

import app.chat.attachment.MessageTimeComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class IndexedList<K, V> {
	public Comparator<V> comparator;
	public List<V> items = new ArrayList<>(16);
	public Map<K, IndexEntry<V>> index = new HashMap<>(16);
	public boolean dirty = false;

	public IndexedList() {
		this.comparator = (Comparator<V>) new MessageTimeComparator();
	}

	public void add(V o) {
		items.add(o);
		dirty = true;
	}

	public int indexOf(K o) {
		// Example: after add(a) and add(b), dirty is true, so this rebuild maps keyOf(b) to 1
		// before the lookup.
		if (dirty) {
			rebuildIndex();
			dirty = false;
		}

		IndexEntry<V> entry = index.get(o);
		if (entry != null) {
			return entry.index;
		} else
			return -1;
	}

	public V get(int pos) {
		return items.get(pos);
	}

	public void set(int i, V newItem) {
		if (i < 0 || i >= items.size()) {
			throw new IndexOutOfBoundsException();
		}

		items.set(i, newItem);
		dirty = true;

	}

	public final void rebuildIndex() {
		index.clear();
		for (int i = 0; i < items.size(); i++) {
			V item = items.get(i);
			K key = keyOf(item);
			// With duplicate keys a later item overwrites the earlier entry, so indexOf returns
			// the last position holding that key.
			index.put(key, new IndexEntry<>(item, i));
		}
	}

	public int indexOfValue(V data) {
		return indexOf(keyOf(data));
	}

	public abstract K keyOf(V item);

	public final Map<K, IndexEntry<V>> getIndex() {
		if (dirty) {
			rebuildIndex();
			dirty = false;
		}
		return index;
	}

	public int size() {
		return items.size();
	}

	public static class IndexEntry<V> {
		public int index;

		private IndexEntry(V item, int position) {
			this.index = position;
		}

		public int getPosition() {
			return index;
		}
	}
}
