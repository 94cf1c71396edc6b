/*
 * Recolors the combat-text number an attacker sees when they deal damage while holding a Mjolnir
 * item. It runs in the inspect-damage group, ordered after DamageSystems.EntityUIEvents. It then
 * searches the attacker's EntityViewer updates for the victim and finds the newest
 * CombatTextUpdate whose text equals the floored damage. That one entry is set to cyan. Non-entity
 * sources, non-positive damage and fire-derived causes are left untouched, and runtime or linkage
 * errors are swallowed.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.MjolnirInventoryCompat;
import co.fennoro.starkymods.util.MjolnirItemIds;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.CombatTextUpdate;
import com.hypixel.hytale.protocol.ComponentUpdate;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

public final class MjolnirDamageTextColorSystem extends DamageEventSystem {
    /**
     * (byte)-1 is 0xFF, so the second and third channels are full and the first is zero.
     */
    private static final Color CYAN = new Color((byte)0, (byte)-1, (byte)-1);
    private static final String FIRE_CAUSE_ID = "Fire";

    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getInspectDamageGroup();
    }

    public Query<EntityStore> getQuery() {
        // Matches every damaged entity; the Mjolnir filter is applied to the attacker's held item
        // inside handle.
        return Query.any();
    }

    public Set<Dependency<EntityStore>> getDependencies() {
        return Set.of(new SystemDependency(Order.AFTER, DamageSystems.EntityUIEvents.class));
    }

    public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer, Damage damage) {
        // Zero or negative damage produces no recolor.
        if (damage == null || damage.getAmount() <= 0.0f) {
            return;
        }
        if (!(damage.getSource() instanceof Damage.EntitySource source)) {
            return;
        }

        try {
            DamageCause damageCause = DamageCause.getAssetMap().getAsset(damage.getDamageCauseIndex());
            if (isFireFamily(damageCause)) {
                return;
            }

            Ref<EntityStore> attacker = source.getRef();
            Ref<EntityStore> victim = chunk.getReferenceTo(index);
            if (attacker == null || !attacker.isValid() || victim == null) {
                return;
            }

            // The item checked is the attacker's held item, so damage from any other source stays
            // the default colour.
            ItemStack itemInHand = MjolnirInventoryCompat.getItemInHand(commandBuffer, attacker);
            if (itemInHand == null || itemInHand.isEmpty() || !MjolnirItemIds.isAnyMjolnirItem(itemInHand.getItemId())) {
                return;
            }

            EntityTrackerSystems.EntityViewer viewer = commandBuffer.getComponent(attacker, EntityTrackerSystems.EntityViewer.getComponentType());
            if (viewer == null) {
                return;
            }
            // Only the attacker's own view of the victim is changed; other viewers' combat text
            // keeps its normal colour.
            EntityTrackerSystems.EntityUpdate update = viewer.updates.get(victim);
            ComponentUpdate[] updates = update == null ? null : update.toUpdatesArray();
            if (updates == null) {
                return;
            }

            // Truncates toward negative infinity before matching, for example 12.7 gives "12". A
            // combat text rendered in any other format is never matched.
            String formattedDamage = Integer.toString((int)Math.floor(damage.getAmount()));
            // Walks from the end, so when several entries carry the same number, only the last one
            // in the array is recolored.
            for (int i = updates.length - 1; i >= 0; --i) {
                ComponentUpdate componentUpdate = updates[i];
                if (!(componentUpdate instanceof CombatTextUpdate combatTextUpdate)) {
                    continue;
                }
                if (formattedDamage.equals(combatTextUpdate.text)) {
                    combatTextUpdate.color = CYAN;
                    return;
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Cosmetic-only damage color; never break the damage pipeline.
        }
    }

    /**
     * Follows the inherits chain for at most 8 steps. A cause whose own id or any ancestor's id is
     * "Fire" counts as fire. A chain deeper than 8, or a cycle, ends the walk and yields false.
     */
    private static boolean isFireFamily(DamageCause cause) {
        DamageCause current = cause;
        int guard = 0;
        while (current != null && guard < 8) {
            if (FIRE_CAUSE_ID.equals(current.getId())) {
                return true;
            }
            String inherits = current.getInherits();
            current = inherits == null || inherits.isBlank()
                    ? null
                    : DamageCause.getAssetMap().getAsset(inherits);
            guard++;
        }
        return false;
    }
}
