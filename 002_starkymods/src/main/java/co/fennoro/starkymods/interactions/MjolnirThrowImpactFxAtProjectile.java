/*
 * Plays impact effects for a thrown hammer by picking an impact point, spawning up to two particle
 * systems shown to the world's valid players, and sending two positional sounds. firstRun finds
 * the projectile entity from the context and passes it, with the configured flags, to the static
 * playImpactFx. That method copies the flags onto a new helper instance so the private methods can
 * read them as fields. The impact point is the centre of the target block, else the projectile's
 * position, else the interacting entity's position; if none can be found, nothing plays. The
 * landing burst can be limited to top-face hits, which are judged by several fallbacks over
 * interaction state and projectile physics.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.BlockFace;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D;
import com.hypixel.hytale.server.core.asset.type.particle.config.ParticleSystem;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.PositionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class MjolnirThrowImpactFxAtProjectile extends SimpleInstantInteraction {
    /**
     * Asset ids are looked up at run time. Particle ids are tried with and without the suffix, and
     * sound ids go through the sound index map. If an id cannot be found, that one effect is
     * skipped without any error.
     */
    private static final String IMPACT_PARTICLE_1 = "Mjolnir_Lightning_Strike.particlesystem";
    private static final String IMPACT_PARTICLE_2 = "Mjolnir_Landing.particlesystem";
    private static final String IMPACT_SOUND_1 = "SFX_Mjolnir_Thunder";
    private static final String IMPACT_SOUND_2 = "SFX_Mjolnir_Big_Swing";
    /**
     * These base scales are multiplied by the configured scale. For example, a scale of 2 gives a
     * lightning scale of 10 and a landing scale of 2.
     */
    private static final float IMPACT_PARTICLE_1_BASE_SCALE = 5.0f;
    private static final float IMPACT_PARTICLE_2_BASE_SCALE = 1.0f;

    /**
     * Each of the four keys has a setter, a getter and an inherit lambda that copies the parent's
     * value, so a child asset that leaves a key out takes the parent's setting.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirThrowImpactFxAtProjectile> CODEC = BuilderCodec.builder(
                    MjolnirThrowImpactFxAtProjectile.class,
                    MjolnirThrowImpactFxAtProjectile::new,
                    SimpleInstantInteraction.CODEC)
            .appendInherited(new KeyedCodec<>("Scale", Codec.FLOAT),
                    (interaction, value) -> interaction.scale = value, interaction -> interaction.scale, (interaction, parent) -> interaction.scale = parent.scale).add()
            .appendInherited(new KeyedCodec<>("IncludeLightning", Codec.BOOLEAN),
                    (interaction, value) -> interaction.includeLightning = value, interaction -> interaction.includeLightning, (interaction, parent) -> interaction.includeLightning = parent.includeLightning).add()
            .appendInherited(new KeyedCodec<>("IncludeLanding", Codec.BOOLEAN),
                    (interaction, value) -> interaction.includeLanding = value, interaction -> interaction.includeLanding, (interaction, parent) -> interaction.includeLanding = parent.includeLanding).add()
            .appendInherited(new KeyedCodec<>("LandingOnlyOnTopFace", Codec.BOOLEAN),
                    (interaction, value) -> interaction.landingOnlyOnTopFace = value, interaction -> interaction.landingOnlyOnTopFace, (interaction, parent) -> interaction.landingOnlyOnTopFace = parent.landingOnlyOnTopFace).add()
            .documentation("Executes throw impact FX using the projectile entity context.")
            .build();

    /**
     * These defaults apply when a key is absent. A scale of zero or less is treated as 1 when
     * particles are spawned, and scale never changes the sounds.
     */
    protected float scale = 1.0f;
    protected boolean includeLightning = true;
    protected boolean includeLanding = true;
    protected boolean landingOnlyOnTopFace = false;

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        // This may return null when neither the entity nor the owning entity is a projectile.
        // playImpactFx then falls back to the target block or the interacting entity's position.
        Ref<EntityStore> projectileRef = resolveProjectileRef(context.getCommandBuffer(), context);
        playImpactFx(context, projectileRef, scale, includeLightning, includeLanding, landingOnlyOnTopFace);
    }

    /**
     * Static entry point, so other code can trigger the same effects with explicit settings.
     * projectileRef may be null or invalid; it is only used as a position fallback and is checked
     * before use.
     */
    public static void playImpactFx(@Nonnull InteractionContext context,
                                    Ref<EntityStore> projectileRef,
                                    float scale,
                                    boolean includeLightning,
                                    boolean includeLanding,
                                    boolean landingOnlyOnTopFace) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) {
            return;
        }

        // A throwaway instance that is not registered anywhere; it exists only so the helper
        // methods can read these settings as instance fields.
        MjolnirThrowImpactFxAtProjectile helper = new MjolnirThrowImpactFxAtProjectile();
        helper.scale = scale;
        helper.includeLightning = includeLightning;
        helper.includeLanding = includeLanding;
        helper.landingOnlyOnTopFace = landingOnlyOnTopFace;

        Vector3d impactPos = helper.resolveImpactPosition(commandBuffer, context, projectileRef);
        // A null position means no target block and no readable transform, so neither particles
        // nor sounds are produced.
        if (impactPos == null) {
            return;
        }

        helper.spawnImpactParticles(commandBuffer, context, impactPos);
        // Both sounds are sent on every successful call, whatever includeLightning and
        // includeLanding are set to.
        helper.playImpactSound(commandBuffer, impactPos, IMPACT_SOUND_1);
        helper.playImpactSound(commandBuffer, impactPos, IMPACT_SOUND_2);
    }

    private Vector3d resolveImpactPosition(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                           @Nonnull InteractionContext context,
                                           Ref<EntityStore> projectileRef) {
        BlockPosition targetBlock = context.getTargetBlock();
        // A targeted block wins even over a live projectile. Its centre is found by adding 0.5 on
        // each axis, so block (10, 64, -3) gives (10.5, 64.5, -2.5).
        if (targetBlock != null) {
            return new Vector3d(targetBlock.x + 0.5, targetBlock.y + 0.5, targetBlock.z + 0.5);
        }

        if (projectileRef != null && projectileRef.isValid()) {
            TransformComponent transform = commandBuffer.getComponent(projectileRef, EntityModule.get().getTransformComponentType());
            if (transform != null && transform.getPosition() != null) {
                // The position is copied into a new vector, so the returned point is not tied to
                // the component's own vector.
                return new Vector3d(transform.getPosition());
            }
        }

        // This is the last resort: the context's own entity, used even when it is not a
        // projectile.
        Ref<EntityStore> entityRef = context.getEntity();
        if (entityRef != null && entityRef.isValid()) {
            TransformComponent transform = commandBuffer.getComponent(entityRef, EntityModule.get().getTransformComponentType());
            if (transform != null && transform.getPosition() != null) {
                return new Vector3d(transform.getPosition());
            }
        }

        return null;
    }

    private void spawnImpactParticles(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                      @Nonnull InteractionContext context,
                                      @Nonnull Vector3d impactPos) {
        // When landingOnlyOnTopFace is false, the top-face checks are skipped entirely and landing
        // depends only on includeLanding.
        boolean allowLanding = includeLanding && (!landingOnlyOnTopFace || isTopFaceImpact(context));
        if (!includeLightning && !allowLanding) {
            return;
        }

        // Worked examples: scale 0 gives lightning 5 and landing 1, and scale 1.5 gives lightning
        // 7.5 and landing 1.5.
        float finalMultiplier = scale <= 0.0f ? 1.0f : scale;
        // The viewers are every valid player reference in the world, with no distance filter.
        List<Ref<EntityStore>> viewers = getViewerRefs(commandBuffer);
        String lightningParticleSystemId = resolveParticleSystemId(IMPACT_PARTICLE_1);
        // Either id may come back null when the asset cannot be found. The matching effect is then
        // skipped below, while the other one still spawns.
        String landingParticleSystemId = resolveParticleSystemId(IMPACT_PARTICLE_2);

        if (includeLightning && lightningParticleSystemId != null) {
            float lightningScale = IMPACT_PARTICLE_1_BASE_SCALE * finalMultiplier;
            // The random yaw lies in [0, 2π), so repeated strikes face different ways. The landing
            // burst below always uses yaw 0.
            float randomYaw = (float) (ThreadLocalRandom.current().nextDouble() * (Math.PI * 2.0));
            ParticleUtil.spawnParticleEffect(
                    lightningParticleSystemId,
                    impactPos,
                    randomYaw,
                    0.0f,
                    0.0f,
                    lightningScale,
                    null,
                    viewers,
                    commandBuffer
            );
        }

        if (allowLanding && landingParticleSystemId != null) {
            float landingScale = IMPACT_PARTICLE_2_BASE_SCALE * finalMultiplier;
            ParticleUtil.spawnParticleEffect(
                    landingParticleSystemId,
                    impactPos,
                    0.0f,
                    0.0f,
                    0.0f,
                    landingScale,
                    null,
                    viewers,
                    commandBuffer
            );
        }
    }

    // Looks the id up as given, then with the ".particlesystem" suffix removed or appended.
    private String resolveParticleSystemId(@Nonnull String requestedId) {
        DefaultAssetMap<String, ParticleSystem> particleSystems = ParticleSystem.getAssetMap();
        if (particleSystems == null || requestedId.isEmpty()) {
            return null;
        }

        if (particleSystems.getAsset(requestedId) != null) {
            return requestedId;
        }

        // Example: if "Mjolnir_Landing.particlesystem" is not found, "Mjolnir_Landing" is tried.
        // The method returns null when neither exists or when there is no asset map.
        String extension = ".particlesystem";
        if (requestedId.endsWith(extension)) {
            String stripped = requestedId.substring(0, requestedId.length() - extension.length());
            return particleSystems.getAsset(stripped) != null ? stripped : null;
        }

        String withExtension = requestedId + extension;
        return particleSystems.getAsset(withExtension) != null ? withExtension : null;
    }

    /**
     * Any one passing test counts as a top-face hit. The checks run in order: hit height against
     * the block's top plane, the reported face, the ray normal, and finally the projectile's
     * physics contact.
     */
    private boolean isTopFaceImpact(@Nonnull InteractionContext context) {
        if (isHitNearBlockTopPlane(context)) {
            return true;
        }

        BlockFace blockFace = extractBlockFace(context);
        if (blockFace == BlockFace.Up) {
            return true;
        }

        float normalY = extractImpactNormalY(context);
        // For a unit normal, a y value above 0.5 means the surface faces within about 60 degrees
        // of straight up.
        if (normalY > 0.5f) {
            return true;
        }

        return isTopFaceGroundContact(context);
    }

    private boolean isHitNearBlockTopPlane(@Nonnull InteractionContext context) {
        BlockPosition block = extractBlockPosition(context);
        Position hit = extractRaycastHit(context);
        if (block == null || hit == null) {
            return false;
        }

        // The top plane of a block sits at y + 1. For a block at y 64, a hit at 64.85 is 0.15 away
        // and passes, but a hit at 64.7 is 0.3 away and fails.
        double topPlaneY = block.y + 1.0;
        return Math.abs(hit.y - topPlaneY) <= 0.2;
    }

    /**
     * State, then client state, then server state are tried in that order, and the first non-null
     * value wins. The three extractors below use the same order.
     */
    private BlockPosition extractBlockPosition(@Nonnull InteractionContext context) {
        if (context.getState() != null && context.getState().blockPosition != null) {
            return context.getState().blockPosition;
        }
        if (context.getClientState() != null && context.getClientState().blockPosition != null) {
            return context.getClientState().blockPosition;
        }
        if (context.getServerState() != null && context.getServerState().blockPosition != null) {
            return context.getServerState().blockPosition;
        }
        return null;
    }

    private Position extractRaycastHit(@Nonnull InteractionContext context) {
        if (context.getState() != null && context.getState().raycastHit != null) {
            return context.getState().raycastHit;
        }
        if (context.getClientState() != null && context.getClientState().raycastHit != null) {
            return context.getClientState().raycastHit;
        }
        if (context.getServerState() != null && context.getServerState().raycastHit != null) {
            return context.getServerState().raycastHit;
        }
        return null;
    }

    private BlockFace extractBlockFace(@Nonnull InteractionContext context) {
        if (context.getState() != null && context.getState().blockFace != null) {
            return context.getState().blockFace;
        }
        if (context.getClientState() != null && context.getClientState().blockFace != null) {
            return context.getClientState().blockFace;
        }
        if (context.getServerState() != null && context.getServerState().blockFace != null) {
            return context.getServerState().blockFace;
        }
        // None is returned instead of null, so the comparison with Up simply fails.
        return BlockFace.None;
    }

    private float extractImpactNormalY(@Nonnull InteractionContext context) {
        if (context.getState() != null && context.getState().raycastNormal != null) {
            return context.getState().raycastNormal.y();
        }
        if (context.getClientState() != null && context.getClientState().raycastNormal != null) {
            return context.getClientState().raycastNormal.y();
        }
        if (context.getServerState() != null && context.getServerState().raycastNormal != null) {
            return context.getServerState().raycastNormal.y();
        }
        // A default of 0 can never pass the 0.5 test, so missing normals do not count as a top
        // hit.
        return 0.0f;
    }

    private boolean isTopFaceGroundContact(@Nonnull InteractionContext context) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        // The projectile is resolved again from the context instead of being passed in, so this
        // check depends on the context's entity or owning entity being a projectile.
        Ref<EntityStore> projectileRef = resolveProjectileRef(commandBuffer, context);
        if (commandBuffer == null || projectileRef == null || !projectileRef.isValid()) {
            return false;
        }

        StandardPhysicsProvider physicsProvider = commandBuffer.getComponent(
                projectileRef,
                ProjectileModule.get().getStandardPhysicsProviderComponentType());
        if (physicsProvider == null) {
            return false;
        }

        Vector3d contactNormal = physicsProvider.getContactNormal();
        // A contact normal with y above 0.55 counts as a top face. Otherwise the projectile's
        // on-ground flag decides.
        if (contactNormal != null && contactNormal.y > 0.55) {
            return true;
        }

        return physicsProvider.isOnGround();
    }

    @Nonnull
    private List<Ref<EntityStore>> getViewerRefs(@Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // An empty list, not null, is returned when the store, its external data or the world is
        // missing.
        List<Ref<EntityStore>> refs = new ArrayList<>();
        Store<EntityStore> store = commandBuffer.getStore();
        if (store == null || store.getExternalData() == null) {
            return refs;
        }

        EntityStore entityStore = store.getExternalData();
        World world = entityStore.getWorld();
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

    private void playImpactSound(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                 @Nonnull Vector3d impactPos,
                                 @Nonnull String soundEventId) {
        // The lookup defaults to index 0, so 0 is treated as "sound not found" and nothing is
        // sent.
        int soundIndex = SoundEvent.getAssetMap().getIndexOrDefault(soundEventId, 0);
        if (soundIndex == 0) {
            return;
        }

        Store<EntityStore> store = commandBuffer.getStore();
        if (store == null || store.getExternalData() == null) {
            return;
        }

        EntityStore entityStore = store.getExternalData();
        World world = entityStore.getWorld();
        if (world == null) {
            return;
        }

        PlaySoundEvent3D packet = new PlaySoundEvent3D(
                soundIndex,
                SoundCategory.SFX,
                PositionUtil.toPositionPacket(impactPos),
                1.0f,
                1.0f
        );
        // The packet is sent only if the chunk at the impact column is loaded. Math.floor keeps
        // negative coordinates correct: -0.5 becomes -1, where a plain int cast would give 0.
        world.getNotificationHandler().sendPacketIfChunkLoaded(
                packet,
                (int) Math.floor(impactPos.x),
                (int) Math.floor(impactPos.z)
        );
    }

    private Ref<EntityStore> resolveProjectileRef(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                  @Nonnull InteractionContext context) {
        // The context's entity is tried before the owning entity, and null means neither one
        // qualifies.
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

    private boolean isProjectileRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return false;
        }

        // Players are excluded even if they carry projectile components, so the thrower is never
        // taken for the projectile.
        if (commandBuffer.getComponent(ref, Player.getComponentType()) != null) {
            return false;
        }

        // Having any one of the three component types is enough for the entity to count as a
        // projectile.
        return commandBuffer.getComponent(ref, ProjectileComponent.getComponentType()) != null
                || commandBuffer.getComponent(ref, ProjectileModule.get().getProjectileComponentType()) != null
                || commandBuffer.getComponent(ref, ProjectileModule.get().getStandardPhysicsProviderComponentType()) != null;
    }
}
