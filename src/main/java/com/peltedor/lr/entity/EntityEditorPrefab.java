/*
 * Editor prefab data with scale factors that start at 1.
 */
package com.peltedor.lr.entity;

import com.peltedor.lr.gdb.GDBObject;

public class EntityEditorPrefab extends GDBObject {
	private float scale;
	public float scaleX;
	public float scaleY;

	public EntityEditorPrefab () {
		scale = scaleX = scaleY = 1.0f;
	}
}
