/*
 * Damage event system that raises the amount of each uncancelled damage event by its source's
 * weather multiplier, ordered before ApplyDamage so the scaled value is what gets applied. It only
 * ever increases damage: non-positive amounts and multipliers of 1.0 or less leave the event
 * untouched, and for example 10 damage from a storm-bonused attacker becomes 11.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;

public class MjolnirWeatherDamageBonusSystem extends DamageEventSystem {

    /**
     * Matches every archetype; filtering happens inside handle based on the damage source.
     */
    private static final Query<EntityStore> QUERY = Query.any();

    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        // Running before ApplyDamage is required, otherwise the original amount would already have
        // been applied when the multiplier is set.
        return Set.of(new SystemDependency<>(Order.BEFORE, DamageSystems.ApplyDamage.class));
    }

    @Override
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> chunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Damage damage
    ) {
        // Checked here as well as inside the multiplier so inactive runs skip the source and
        // inventory lookups entirely.
        if (!MjolnirWeatherRuntimeState.isActive()) {
            return;
        }

        if (damage == null || damage.isCancelled()) {
            return;
        }

        Ref<EntityStore> sourcePlayerRef = MjolnirWeatherDamageBonus.resolveSourcePlayerRef(damage);
        if (sourcePlayerRef == null) {
            return;
        }

        float multiplier = MjolnirWeatherDamageBonus.getDamageMultiplier(store, sourcePlayerRef);
        float currentAmount = damage.getAmount();
        if (currentAmount <= 0.0F || multiplier <= 1.0F) {
            return;
        }

        damage.setAmount(currentAmount * multiplier);
    }
}
