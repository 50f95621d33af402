/*
 * Prefab data for the editor that also holds an enabled switch.
 */
package com.peltedor.lr.editor;

import com.peltedor.lr.entity.EntityEditorPrefab;

public class EntityUnityPrefab extends EntityEditorPrefab {
    public boolean enabled = true;
}
