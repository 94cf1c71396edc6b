/*
 * Runs on each tick of an entity store and passes that store to the glider animation service,
 * which updates the tracked players found in it.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class MjolnirGliderAnimationTickSystem extends TickingSystem<EntityStore> {
    @Override
    public void tick(float deltaTime, int tick, @Nonnull Store<EntityStore> store) {
        MjolnirGliderAnimationService.tickStore(store);
    }
}
