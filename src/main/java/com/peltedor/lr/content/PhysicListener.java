/*
 * Callbacks that receive a PhysicComponent and a boolean flag when a body is added or removed.
 */
package com.peltedor.lr.content;

import com.peltedor.lr.component.PhysicComponent;

public interface PhysicListener {

    public void onBodyAdded(PhysicComponent comp, boolean noOtherContacts);

    public void onBodyRemoved(PhysicComponent comp, boolean noOtherContacts);
}
