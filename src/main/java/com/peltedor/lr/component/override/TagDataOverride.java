/*
 * Writes the serialized tag id onto the entity every time, ignoring m_overridenDataFlags; the
 * default is 0.
 */
package com.peltedor.lr.component.override;

import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.spawning.DataOverride;

import org.nustaq.serialization.annotations.Serialize;

public class TagDataOverride extends DataOverride
{
  @Serialize private int m_tagId = 0;

  @Override
  public void applyTo(Entity entity)
  {
    entity.tagId = m_tagId;
  }
}
