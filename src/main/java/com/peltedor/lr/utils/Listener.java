/*
 * Callback contract that Signal.fire invokes with the firing signal and its data.
 */
package com.peltedor.lr.utils;

public interface Listener<T> {
	public abstract void onEvent(Signal<T> signal, T data);
}
