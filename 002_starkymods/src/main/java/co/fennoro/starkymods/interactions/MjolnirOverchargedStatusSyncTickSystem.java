/*
 * Runs the overcharged status sync on every tick of each entity store; the service itself
 * throttles how often work is done.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class MjolnirOverchargedStatusSyncTickSystem extends TickingSystem<EntityStore> {
   @Override
   public void tick(float deltaTime, int tick, Store<EntityStore> store) {
      MjolnirOverchargedStatusSyncService.tickStore(store);
   }
}
