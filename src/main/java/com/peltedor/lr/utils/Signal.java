/*
 * Broadcasts one value to each registered listener, in the order the listeners were added.
 */
package com.peltedor.lr.utils;

import com.badlogic.gdx.utils.SnapshotArray;

/**
 * EventBroadcaster for game events.
 *
 *
 * @param <T> The type of data you will transmit.
 */

public class Signal<T> {

    private SnapshotArray<Listener<T>> listeners = new SnapshotArray<>();

    public void addListener(Listener<T> listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener<T> listener) {
        listeners.removeValue(listener, true);
    }

    public void fire(T data) {

        // begin() pins a snapshot, so listeners added or removed during fire only take effect
        // after end().
        Object[] items = listeners.begin();
        final int s = listeners.size;

        for (int i = 0; i < s; ++i) {
            ((Listener)items[i]).onEvent(this, data);
        }

        listeners.end();
    }
}
