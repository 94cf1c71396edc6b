/*
 * Ticking system that passes each ticked entity store to the launch ground cleanup service, which
 * does all the work; it holds no state itself.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class MjolnirLaunchGroundCleanupTickSystem extends TickingSystem<EntityStore> {
   public void tick(float deltaTime, int tick, @Nonnull Store<EntityStore> store) {
      MjolnirLaunchGroundCleanupService.tickStore(store);
   }
}
