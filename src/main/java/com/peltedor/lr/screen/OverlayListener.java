/*
 * Hooks an overlay exposes for resizing and for toggling its shader.
 */
package com.peltedor.lr.screen;

public interface OverlayListener {

	void resize(int width, int height);

	void setShaderEnabled(boolean enabled);

}
