/*
 * Spawns a configurable particle effect where a projectile hit and shows it to every valid player
 * in the world. The position comes from the targeted block, then from a projectile entity's
 * transform, then from the context entity's transform. The particle id is looked up both with and
 * without the ".particlesystem" suffix. If any of these steps yields nothing, the interaction ends
 * without spawning.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.particle.config.ParticleSystem;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class RayGunImpactFXAtProjectile extends SimpleInstantInteraction {
    private static final String DEFAULT_IMPACT_PARTICLE = "ChargedOrbImpact.particlesystem";
    private static final float IMPACT_SCALE = 1.0F;

    /**
     * Particle system asset id, set from the "ParticleSystemId" key or copied from the parent
     * interaction through the codec; it defaults to DEFAULT_IMPACT_PARTICLE.
     */
    protected String particleSystemId = DEFAULT_IMPACT_PARTICLE;

    @Nonnull
    public static final BuilderCodec<RayGunImpactFXAtProjectile> CODEC = BuilderCodec.builder(
            RayGunImpactFXAtProjectile.class,
            RayGunImpactFXAtProjectile::new,
            SimpleInstantInteraction.CODEC
        )
        .appendInherited(
            new KeyedCodec<>("ParticleSystemId", Codec.STRING),
            (interaction, value) -> interaction.particleSystemId = value,
            interaction -> interaction.particleSystemId,
            (interaction, parent) -> interaction.particleSystemId = parent.particleSystemId
        )
        .add()
        .documentation("Spawns a configured impact particle at the projectile impact position.")
        .build();

    @Override
    protected void firstRun(
        @Nonnull InteractionType type,
        @Nonnull InteractionContext context,
        @Nonnull CooldownHandler cooldownHandler
    ) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) {
            return;
        }

        Vector3d impactPosition = resolveImpactPosition(commandBuffer, context);
        if (impactPosition == null) {
            return;
        }

        String resolvedParticleSystemId = resolveParticleSystemId(particleSystemId);
        if (resolvedParticleSystemId == null) {
            return;
        }

        // The viewer list is rebuilt on each run from the world's current players.
        ParticleUtil.spawnParticleEffect(
            resolvedParticleSystemId,
            impactPosition,
            0.0F,
            0.0F,
            0.0F,
            IMPACT_SCALE,
            null,
            getViewerRefs(commandBuffer),
            commandBuffer
        );
    }

    private Vector3d resolveImpactPosition(
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull InteractionContext context
    ) {
        // A block hit wins over any entity position, and the block centre is used, so block (3,
        // 64, -2) gives (3.5, 64.5, -1.5).
        BlockPosition targetBlock = context.getTargetBlock();
        if (targetBlock != null) {
            return new Vector3d(targetBlock.x + 0.5, targetBlock.y + 0.5, targetBlock.z + 0.5);
        }

        // Reached only when no block was targeted; the projectile's own transform gives its
        // position at the moment the interaction runs.
        Ref<EntityStore> projectileRef = resolveProjectileRef(commandBuffer, context);
        if (projectileRef != null && projectileRef.isValid()) {
            TransformComponent projectileTransform = commandBuffer.getComponent(
                projectileRef,
                EntityModule.get().getTransformComponentType()
            );
            if (projectileTransform != null && projectileTransform.getPosition() != null) {
                return new Vector3d(projectileTransform.getPosition());
            }
        }

        // The last fallback uses the context entity even when it is not a projectile, so the
        // effect can appear at a player's position.
        Ref<EntityStore> entityRef = context.getEntity();
        if (entityRef == null || !entityRef.isValid()) {
            return null;
        }

        TransformComponent transform = commandBuffer.getComponent(
            entityRef,
            EntityModule.get().getTransformComponentType()
        );
        if (transform == null || transform.getPosition() == null) {
            return null;
        }

        return new Vector3d(transform.getPosition());
    }

    /**
     * Checks the context entity, then the owning entity, returning the first one that
     * isProjectileRef accepts, or null.
     */
    private Ref<EntityStore> resolveProjectileRef(
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull InteractionContext context
    ) {
        Ref<EntityStore> entityRef = context.getEntity();
        if (isProjectileRef(commandBuffer, entityRef)) {
            return entityRef;
        }

        Ref<EntityStore> owningRef = context.getOwningEntity();
        if (isProjectileRef(commandBuffer, owningRef)) {
            return owningRef;
        }

        return null;
    }

    /**
     * A ref counts as a projectile only if it is valid, has no Player component and carries at
     * least one of the three projectile-related component types, so a player holding the gun is
     * never taken for the projectile.
     */
    private boolean isProjectileRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return false;
        }

        if (commandBuffer.getComponent(ref, Player.getComponentType()) != null) {
            return false;
        }

        return commandBuffer.getComponent(ref, ProjectileComponent.getComponentType()) != null
            || commandBuffer.getComponent(ref, ProjectileModule.get().getProjectileComponentType()) != null
            || commandBuffer.getComponent(ref, ProjectileModule.get().getStandardPhysicsProviderComponentType()) != null;
    }

    /**
     * Returns whichever form of the id exists in the particle asset map, or null when the map is
     * missing, the id is empty or neither form exists. With the default
     * "ChargedOrbImpact.particlesystem", a miss on the exact id retries "ChargedOrbImpact"; an id
     * without the suffix is retried with the suffix appended.
     */
    private String resolveParticleSystemId(@Nonnull String requestedId) {
        DefaultAssetMap<String, ParticleSystem> particleSystems = ParticleSystem.getAssetMap();
        if (particleSystems == null || requestedId.isEmpty()) {
            return null;
        }

        if (particleSystems.getAsset(requestedId) != null) {
            return requestedId;
        }

        String extension = ".particlesystem";
        if (requestedId.endsWith(extension)) {
            String stripped = requestedId.substring(0, requestedId.length() - extension.length());
            return particleSystems.getAsset(stripped) != null ? stripped : null;
        }

        String withExtension = requestedId + extension;
        return particleSystems.getAsset(withExtension) != null ? withExtension : null;
    }

    /**
     * Collects the refs of every player in the store's world whose reference is valid; a missing
     * store, external data or world gives an empty list, which the particle call receives as no
     * viewers.
     */
    @Nonnull
    private List<Ref<EntityStore>> getViewerRefs(@Nonnull CommandBuffer<EntityStore> commandBuffer) {
        List<Ref<EntityStore>> refs = new ArrayList<>();
        Store<EntityStore> store = commandBuffer.getStore();
        if (store == null || store.getExternalData() == null) {
            return refs;
        }

        World world = store.getExternalData().getWorld();
        if (world == null) {
            return refs;
        }

        for (PlayerRef playerRef : world.getPlayerRefs()) {
            if (playerRef == null) {
                continue;
            }

            Ref<EntityStore> ref = playerRef.getReference();
            if (ref != null && ref.isValid()) {
                refs.add(ref);
            }
        }

        return refs;
    }
}
