/*
 * Calls update on every added Component each frame in priority order, re-sorting lazily only after
 * an add.
 */
package com.peltedor.lr.system;

import com.badlogic.gdx.utils.SnapshotArray;
import com.peltedor.lr.entity.Component;

import java.util.Comparator;

public class UpdateSystem extends EntitySystem
{
	SnapshotArray<Component> components;
	private boolean dirty;
	/**
	 * Orders by priority ascending and breaks ties by the class's hash code so components of one
	 * class sit together; two of the same class compare as 0.
	 */
	private Comparator<Component> comparator = new Comparator()
	{
        public int compareComponents(Component c1, Component c2)
        {
        	int val1 = c1.priority;
        	int val2 = c2.priority;
        	
        	if (val1 > val2)
        		return 1;
        	else if (c1.priority < c2.priority)
        		return -1;
        	
            val1 = c1.getClass().hashCode();
            val2 = c2.getClass().hashCode();
            
            
            if (val1 == val2)
                return 0;
            
            return val1 <= val2 ? -1 : 1;
        }
        
        @Override
        public int compare(Object first, Object second) { return this.compareComponents((Component)first, (Component)second); }
    };
	
	public UpdateSystem()
	{
		super();
		
		components = new SnapshotArray<Component>();
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
		
		this.comparator = null;
		components.clear();
		components = null;
	}
	
	@Override
	public void update(float deltaTime)
	{
		super.update(deltaTime);
		
		// Removal keeps the existing order, so only add sets dirty.
		if (dirty && components.size > 1)
		{
			components.sort(comparator);
			dirty = false;
		}
		
		// begin and end bracket a snapshot, so components added or removed by an update call do
		// not disturb this loop.
		Object[] items = components.begin();
		int size = components.size;
		for (int i = 0 ; i < size ; ++i)
		{
			((Component)items[i]).update(deltaTime);
		}
		components.end();
	}
	
	public boolean add(Component component)
	{
		components.add(component);
		dirty = true;
		return true;
	}
	
	public boolean remove(Component component)
	{
		return components.removeValue(component, true);
	}
}
