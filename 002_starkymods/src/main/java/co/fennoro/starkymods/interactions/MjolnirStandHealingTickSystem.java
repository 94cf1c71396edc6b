/*
 * Ticking system that passes each entity store's tick and frame delta to the stand healing
 * service, which decides whether to pulse.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class MjolnirStandHealingTickSystem extends TickingSystem<EntityStore> {
    @Override
    public void tick(float dt, int tick, Store<EntityStore> store) {
        MjolnirStandHealingService.tickStore(store, dt);
    }
}
