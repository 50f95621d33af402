/*
 * Holds a behavior number, marked for serialization and starting at 0, and a speed field without
 * that mark.
 */
package com.peltedor.lr.component;

import com.peltedor.lr.entity.Component;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public final class BackgroundItemComponent extends Component {
  @Serialize
  public int m_behavior = 0;
  
  public float speed;
}
