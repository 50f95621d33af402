/*
 * Stores the ids of linked entities and resolves them to entities through the owning world on
 * demand; it can also copy its id list into a newly added component of the same type.
 */
package com.peltedor.lr.component;

import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.Entity;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class LinkedEntityComponent extends Component {

	@Serialize
	public Array<Integer> m_linkedEntityIds = new Array<Integer>(1);
	@Serialize
	private boolean m_cloneMemberLinkedEntityIds;

	public Entity getLinkedEntity(int index) {
		int id = m_linkedEntityIds.get(index);
		return entity.getWorld().getEntityById(id);
	}

	@Override
	public void onComponentAdded(Component component) {
		// The cast assumes the added component is a LinkedEntityComponent; when cloning is on, its
		// ids are replaced by this list's ids.
		LinkedEntityComponent newComp = (LinkedEntityComponent) component;
		if (m_cloneMemberLinkedEntityIds) {
			if (newComp.m_linkedEntityIds != null) {
				newComp.m_linkedEntityIds.setSize(m_linkedEntityIds.size);
				newComp.m_linkedEntityIds.clear();
				newComp.m_linkedEntityIds.addAll(m_linkedEntityIds);
			}
		}
	}

	@Override
	public void onDispose() {
		super.onDispose();
		m_linkedEntityIds.clear();
		m_linkedEntityIds = null;
	}
}
