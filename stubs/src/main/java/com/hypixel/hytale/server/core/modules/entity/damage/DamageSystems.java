package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.protocol.CombatTextUpdate;
import com.hypixel.hytale.protocol.ComponentUpdate;
import com.hypixel.hytale.server.core.entity.LivingEntity;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game server's damage pipeline. The damage event systems registered for entity
 * stores that match the target run in two rounds: first those of the gather and filter groups and
 * those ordered before ApplyDamage (or with no order), then ApplyDamage lowers the target's Health
 * unless the damage was cancelled or the target is invulnerable (an Invulnerable component or an
 * invulnerable effect). A target whose Health reaches 0 gets a DeathComponent. Then EntityUIEvents
 * queues the combat text in every viewer's updates, and the systems of the inspect group and
 * those ordered after run. The world records each hit and the combat text each viewer is sent.
 */
public final class DamageSystems {
    private DamageSystems() {
    }

    /**
     * The step that applies damage; event systems order themselves before or after it.
     */
    public static final class ApplyDamage {
        private ApplyDamage() {
        }
    }

    /**
     * The step that queues the combat text of applied damage for the viewers.
     */
    public static final class EntityUIEvents {
        private EntityUIEvents() {
        }
    }

    public static void executeDamage(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor, Damage damage) {
        if (ref == null || !ref.isValid()) {
            return;
        }
        Store<EntityStore> store = ref.getStore();
        CommandBuffer<EntityStore> commandBuffer = accessor instanceof CommandBuffer<EntityStore> buffer ? buffer : new CommandBuffer<>(store);
        List<DamageEventSystem> before = new ArrayList<>();
        List<DamageEventSystem> after = new ArrayList<>();
        for (ISystem<EntityStore> system : EntityStore.SYSTEMS) {
            if (system instanceof DamageEventSystem damageSystem) {
                (runsBeforeApply(damageSystem) ? before : after).add(damageSystem);
            }
        }
        runSystems(before, ref, store, commandBuffer, damage);
        if (!applyDamage(ref, commandBuffer, damage)) {
            return;
        }
        World world = store.getExternalData().getWorld();
        List<EntityTrackerSystems.EntityViewer> viewers = queueCombatText(ref, store, damage);
        runSystems(after, ref, store, commandBuffer, damage);
        for (EntityTrackerSystems.EntityViewer viewer : viewers) {
            EntityTrackerSystems.EntityUpdate update = viewer.updates.remove(ref);
            if (update != null) {
                for (ComponentUpdate componentUpdate : update.toUpdatesArray()) {
                    world.record(componentUpdate.toString());
                }
            }
        }
        if (viewers.isEmpty()) {
            world.record(new CombatTextUpdate(combatText(damage), null).toString());
        }
    }

    private static boolean runsBeforeApply(DamageEventSystem system) {
        if (system.getGroup() == DamageModule.get().getInspectDamageGroup()) {
            return false;
        }
        for (Dependency<EntityStore> dependency : system.getDependencies()) {
            if (dependency.getOrder() == Order.AFTER) {
                return false;
            }
            if (dependency instanceof SystemDependency<EntityStore, ?> systemDependency
                    && systemDependency.getSystemClass() == EntityUIEvents.class) {
                return false;
            }
        }
        return true;
    }

    private static void runSystems(List<DamageEventSystem> systems, Ref<EntityStore> ref, Store<EntityStore> store,
                                   CommandBuffer<EntityStore> commandBuffer, Damage damage) {
        ArchetypeChunk<EntityStore> chunk = new ArchetypeChunk<>(List.of(ref));
        for (DamageEventSystem system : systems) {
            Archetype<EntityStore> archetype = store.getArchetype(ref);
            if (archetype != null && system.getQuery().test(archetype)) {
                system.handle(0, chunk, store, commandBuffer, damage);
            }
        }
    }

    /**
     * Lowers Health by the damage; false when nothing was applied.
     */
    private static boolean applyDamage(Ref<EntityStore> ref, CommandBuffer<EntityStore> commandBuffer, Damage damage) {
        if (!ref.isValid() || damage.isCancelled() || damage.getAmount() <= 0.0F
                || commandBuffer.getComponent(ref, Invulnerable.getComponentType()) != null) {
            return false;
        }
        EffectControllerComponent effects = commandBuffer.getComponent(ref, EffectControllerComponent.getComponentType());
        if (effects != null && effects.isInvulnerable()) {
            return false;
        }
        EntityStatMap stats = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        if (stats == null) {
            return false;
        }
        float health = stats.subtractStatValue(DefaultEntityStatTypes.getHealth(), damage.getAmount());
        LivingEntity living = commandBuffer.getComponent(ref, EntityModule.get().getComponentType(LivingEntity.class));
        World world = commandBuffer.getExternalData().getWorld();
        world.record(String.format("%s took %.1f damage, health %.1f", living == null ? ref : living.getName(), damage.getAmount(), health));
        if (health <= 0.0F && commandBuffer.getComponent(ref, DeathComponent.getComponentType()) == null) {
            commandBuffer.putComponent(ref, DeathComponent.getComponentType(), new DeathComponent(damage));
            world.record((living == null ? ref : living.getName()) + " died");
        }
        return true;
    }

    private static List<EntityTrackerSystems.EntityViewer> queueCombatText(Ref<EntityStore> ref, Store<EntityStore> store, Damage damage) {
        List<EntityTrackerSystems.EntityViewer> viewers = new ArrayList<>();
        for (Ref<EntityStore> other : store.getEntities()) {
            EntityTrackerSystems.EntityViewer viewer = store.getComponent(other, EntityTrackerSystems.EntityViewer.getComponentType());
            if (viewer != null) {
                viewer.getOrCreateUpdate(ref).queueUpdate(new CombatTextUpdate(combatText(damage), null));
                viewers.add(viewer);
            }
        }
        return viewers;
    }

    /**
     * The whole part of the amount, e.g. "12" for 12.7.
     */
    private static String combatText(Damage damage) {
        return Integer.toString((int) Math.floor(damage.getAmount()));
    }
}
