/*
 * Gives editor classes a hook for changes to their active state.
 */
package com.peltedor.lr.editor;

public abstract class EditorBase {

	public void onActiveChanged(boolean state) {}

}
