/*
 * Pins an entity to the camera entity's origin and drives a list of background layers. While in a
 * world it is registered as a system. Each update first copies the camera origin and then updates
 * every layer, and each late update resets every layer's initialized state. Dispose clears each
 * layer and then drops the array.
 */
package com.peltedor.lr.component;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.content.BackgroundLayer;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;

import java.util.Iterator;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public final class BackgroundComponent extends Component {
  @Serialize
  private Color m_backgroundColor;
  
  @Serialize
  private Array<BackgroundLayer> m_backgroundLayerArray;
  
  public Color getBackgroundColor() {
    return this.m_backgroundColor;
  }
  
  @Override
  public void onDispose() {
    super.onDispose();
    // The null check lets dispose run more than once, because the first run sets the array to
    // null. update and onLateUpdate have no such check, so they expect the array to be set.
    if (this.m_backgroundLayerArray != null) {
      Iterator<BackgroundLayer> iterator = this.m_backgroundLayerArray.iterator();
      while (iterator.hasNext())
        iterator.next().clear(); 
      // Each layer is cleared on its own before the array is emptied and released.
      this.m_backgroundLayerArray.clear();
      this.m_backgroundLayerArray = null;
    } 
  }
  
  @Override
  public void onEnterWorld(World world) {
    registerSystem();
  }
  
  @Override
  public void onLateUpdate() {
    Iterator<BackgroundLayer> iterator = this.m_backgroundLayerArray.iterator();
    while (iterator.hasNext())
      iterator.next().resetInitialized(); 
  }
  
  @Override
  public void onLeaveWorld(World world) {
    unregisterSystem();
  }
  
  @Override
  public void update(float delta) {
    // The entity moves to the camera's origin before any layer updates, so every layer in this
    // frame runs after the move.
    Entity cameraEntity = this.entity.world.cameraComponent.entity;
    this.entity.originX = cameraEntity.originX;
    this.entity.originY = cameraEntity.originY;
    Iterator<BackgroundLayer> iterator = this.m_backgroundLayerArray.iterator();
    while (iterator.hasNext())
      iterator.next().update(delta); 
  }
}
