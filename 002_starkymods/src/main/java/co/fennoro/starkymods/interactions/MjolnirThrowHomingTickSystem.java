/*
 * On every engine tick, passes the entity store to MjolnirThrowHomingService.tickStore, ignoring
 * the delta time and tick number.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class MjolnirThrowHomingTickSystem extends TickingSystem<EntityStore> {

  @Override
  public void tick(float deltaTime, int tick, Store<EntityStore> store) {
    MjolnirThrowHomingService.tickStore(store);
  }
}
