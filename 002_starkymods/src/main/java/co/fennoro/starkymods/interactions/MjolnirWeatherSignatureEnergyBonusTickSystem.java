/*
 * Runs the signature energy weather service on one engine tick out of every eight (ticks 0, 8, 16
 * and so on) while the feature is active; the service then applies its own half-second per-world
 * throttle.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class MjolnirWeatherSignatureEnergyBonusTickSystem extends TickingSystem<EntityStore> {

    private static final int TICK_SAMPLE_MASK = 7;

    @Override
    public void tick(float dt, int tick, Store<EntityStore> store) {
        if (!MjolnirWeatherRuntimeState.isActive()) return;
        if ((tick & TICK_SAMPLE_MASK) != 0) return;
        MjolnirWeatherSignatureEnergyBonusService.tickStore(store);
    }
}
