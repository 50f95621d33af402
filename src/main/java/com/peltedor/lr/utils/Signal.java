package com.peltedor.lr.utils;

import com.badlogic.gdx.utils.ak;

/**
 * EventBroadcaster for game events.
 *
 *
 * @param <T> The type of data you will transmit.
 */

public class Signal<T> {

    private ak<Listener<T>> listeners = new ak<>();

    public void addListener(Listener<T> listener) {
        listeners.a(listener);
    }

    public void removeListener(Listener<T> listener) {
        listeners.c(listener, true);
    }

    public void fire(T data) {

        Object[] items = listeners.j();
        // The listener count is read once, before any callback runs. Each listener receives this
        // signal and the same data.
        final int s = listeners.size;

        for (int i = 0; i < s; ++i) {
            ((Listener)items[i]).onEvent(this, data);
        }

        listeners.k();
    }
}
