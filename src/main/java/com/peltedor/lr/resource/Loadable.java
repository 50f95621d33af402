/*
 * Single-method contract for objects that finish loading on request; ResourceLoader implements it.
 */
package com.peltedor.lr.resource;

public interface Loadable {

	public void load();
}
