/*
 * Runs as an instant interaction when a homing Alt projectile misses. It passes the context to
 * MjolnirThrowHomingServiceAlt.handleProjectileMiss and, only if that returns true, runs a
 * configured root interaction as miss effects. The effects root ID comes from the MissEffectsRoot
 * asset key and is looked up in the RootInteraction asset map. A null, blank or unknown ID skips
 * the effects silently.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public final class MjolnirThrowHomingMissAlt extends SimpleInstantInteraction {

  /**
   * MissEffectsRoot is optional. When a child asset omits it, the value is inherited from the
   * parent asset.
   */
  @Nonnull
  public static final BuilderCodec<MjolnirThrowHomingMissAlt> CODEC =
      BuilderCodec.builder(
              MjolnirThrowHomingMissAlt.class,
              MjolnirThrowHomingMissAlt::new,
              SimpleInstantInteraction.CODEC)
          .appendInherited(
              new KeyedCodec<>("MissEffectsRoot", Codec.STRING),
              (interaction, value) -> interaction.missEffectsRoot = value,
              interaction -> interaction.missEffectsRoot,
              (interaction, parent) -> interaction.missEffectsRoot =
                  parent.missEffectsRoot)
          .add()
          .documentation(
              "Leaves Alt homing Mjolnir projectiles waiting on the ground after a miss.")
          .build();

  /**
   * A null or blank value disables the follow-up effects; the miss is still handed to the service.
   */
  protected String missEffectsRoot;

  public MjolnirThrowHomingMissAlt() {}

  protected void firstRun(
      @Nonnull InteractionType type,
      @Nonnull InteractionContext context,
      @Nonnull CooldownHandler cooldownHandler) {

    // Effects depend on the service's result, so a false return ends the interaction with nothing
    // else done.
    if (!MjolnirThrowHomingServiceAlt.handleProjectileMiss(context)) {
      return;
    }

    if (this.missEffectsRoot != null && !this.missEffectsRoot.isBlank()) {
      this.triggerMissEffects(context, this.missEffectsRoot);
    }
  }

  private void triggerMissEffects(
      @Nonnull InteractionContext context,
      @Nonnull String rootId) {

    // An unknown ID yields null from the asset map and is ignored rather than failing the
    // interaction.
    RootInteraction rootInteraction = RootInteraction.getAssetMap()
        .getAsset(rootId);
    if (rootInteraction == null) {
      return;
    }

    // Executes the looked-up root interaction through this interaction's context.
    context.execute(rootInteraction);
  }

  private Ref<EntityStore> resolveProjectileRef(
      CommandBuffer<EntityStore> commandBuffer,
      InteractionContext context
  ) {
    if (commandBuffer == null) {
      return null;
    }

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

  private boolean isProjectileRef(
      CommandBuffer<EntityStore> commandBuffer,
      Ref<EntityStore> ref
  ) {
    if (commandBuffer == null || ref == null || !ref.isValid()) {
      return false;
    }
    if (commandBuffer.getComponent(ref, Player.getComponentType()) != null) {
      return false;
    }
    return commandBuffer.getComponent(ref, ProjectileComponent.getComponentType()) != null
        || commandBuffer.getComponent(ref,
            ProjectileModule.get().getProjectileComponentType()) != null
        || commandBuffer.getComponent(ref,
            ProjectileModule.get().getStandardPhysicsProviderComponentType()) != null;
  }
}
