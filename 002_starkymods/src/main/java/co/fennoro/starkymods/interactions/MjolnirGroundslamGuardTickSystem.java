/*
 * Forwards each store tick to MjolnirGroundslamGuardService.tickStore with the elapsed seconds,
 * which drives expiry and pulse timing for the guards armed in that store.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class MjolnirGroundslamGuardTickSystem extends TickingSystem<EntityStore> {
    @Override
    public void tick(float deltaTime, int tick, Store<EntityStore> store) {
        MjolnirGroundslamGuardService.tickStore(store, deltaTime);
    }
}
