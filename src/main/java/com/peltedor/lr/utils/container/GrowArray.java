package com.peltedor.lr.utils.container;

/**
 * Array that grows when an index beyond its capacity is set
 * @param <E> The element type
 *
 */
public class GrowArray<E> {

    private E[] items;
    private int size;

    public GrowArray() {
        this(64);
    }

    public GrowArray(int size) {
        items = (E[]) new Object[size];
    }

    private void grow(int newSize) {
        E[] old = items;
        items = (E[]) new Object[newSize];
        System.arraycopy(old, 0, items, 0, old.length);
    }

    public int capacity() {
        return items.length;
    }

    /**
     * Fetches the element contained within the given index
     * @param index The index to grab from
     * @return The element within the array at that index
     */
    public E get(int index) {
        // Reading does not grow the array. An index at or beyond capacity throws
        // ArrayIndexOutOfBoundsException.
        return items[index];
    }

    public void set(int index, E item) {
        if (index >= items.length) {
            // Growth is to twice the index. Example: set(100) at capacity 64 grows to 200.
            grow(index * 2);
        }

        // size follows the highest index set, so clear() nulls every element set.
        size = Math.max(size, index + 1);
        items[index] = item;
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }

        size = 0;
    }

    public boolean hasIndex(int index) {
        // This checks capacity, not whether a value was ever set.
        return index < capacity();
    }
}
