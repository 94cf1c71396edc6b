/*
 * Registers as a ticking system on the entity store, and on every tick it hands that store to the
 * held-Mjolnir passive service.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class MjolnirHeldPassiveTickSystem extends TickingSystem<EntityStore> {

    @Override
    public void tick(float deltaTime, int tick, Store<EntityStore> store) {
        MjolnirHeldPassiveService.tickStore(store);
    }
}
