package com.peltedor.lr.platform;

import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.player.meta.MetaItemInfo;
import com.peltedor.lr.player.meta.MetaManager;

/**
 * Meta query in which findName returns null, both match checks return false and reset does
 * nothing, unless a subclass overrides them.
 */
public class MetaQuery {
  public String findName(String key) {
    return null;
  }
  
  public boolean matches(MetaManager manager) {
    return false;
  }
  
  public boolean matchesAll(Array<MetaItemInfo> items) {
    return false;
  }
  
  public void reset() {}
}
