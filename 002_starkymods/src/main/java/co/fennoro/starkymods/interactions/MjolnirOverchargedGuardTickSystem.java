/*
 * Ticking system that forwards each ticked entity store, with the frame's delta time, to
 * MjolnirOverchargedGuardService.tickStore; it keeps no state of its own.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class MjolnirOverchargedGuardTickSystem extends TickingSystem<EntityStore> {
   public void tick(float deltaTime, int tick, @Nonnull Store<EntityStore> store) {
      MjolnirOverchargedGuardService.tickStore(store, deltaTime);
   }
}
