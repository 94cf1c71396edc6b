/*
 * Removes one named entity effect from the entity running the interaction, or from the owning
 * entity if that one is missing or invalid, always with COMPLETE removal. The codec reads
 * EntityEffectId and, through appendInherited, takes the parent's value when it is not set. The
 * server-side firstRun returns quietly at the first missing piece: a blank id, no command buffer,
 * no valid entity, an unknown asset, no effect controller, or an effect that is not active. Only
 * then does it call removeEffect.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.RemovalBehavior;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Mjolnir Remove Effect Complete - Removes a specific entity effect from the
 * interacting entity (or the owning entity as a fallback) with
 * RemovalBehavior.COMPLETE, ignoring whatever removal behavior the effect's
 * own asset defines.
 */
public final class MjolnirRemoveEffectComplete extends SimpleInstantInteraction {

  /**
   * Asset id of the effect to remove; it stays null until the codec sets or inherits it, and a
   * null or blank value makes firstRun do nothing.
   */
  private String entityEffectId;

  @Nonnull
  public static final BuilderCodec<MjolnirRemoveEffectComplete> CODEC = BuilderCodec.builder(
      MjolnirRemoveEffectComplete.class, MjolnirRemoveEffectComplete::new, SimpleInstantInteraction.CODEC)
      .appendInherited(new KeyedCodec<>("EntityEffectId", Codec.STRING),
          (interaction, value) -> interaction.entityEffectId = value, interaction -> interaction.entityEffectId, (interaction, parent) -> interaction.entityEffectId = parent.entityEffectId)
      .documentation("The entity effect to remove with COMPLETE removal behavior.").add()
      .documentation("Removes the given entity effect with RemovalBehavior.COMPLETE, ignoring the asset's own removal behavior.")
      .build();

  public MjolnirRemoveEffectComplete() {
  }

  @Override
  public WaitForDataFrom getWaitForDataFrom() {
    return WaitForDataFrom.Server;
  }

  @Override
  protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
    try {
      if (entityEffectId == null || entityEffectId.isBlank()) {
        return;
      }
      CommandBuffer<EntityStore> buffer = context.getCommandBuffer();
      if (buffer == null) {
        return;
      }

      // Prefer the entity running the interaction; if it is absent or no longer valid, fall back
      // to the owning entity before giving up.
      Ref<EntityStore> ref = context.getEntity();
      if (ref == null || !ref.isValid()) {
        ref = context.getOwningEntity();
      }
      if (ref == null || !ref.isValid()) {
        return;
      }

      // The string id is turned into the numeric index the effect controller works with; the
      // default of -1 marks an id with no asset.
      int effectIndex = EntityEffect.getAssetMap().getIndexOrDefault(entityEffectId, -1);
      if (effectIndex < 0) {
        return; // unknown effect asset - nothing to remove
      }

      EffectControllerComponent effectController = buffer.getComponent(ref, EffectControllerComponent.getComponentType());
      // The hasEffect check means removeEffect is only reached for an effect the entity actually
      // has active.
      if (effectController == null || !effectController.hasEffect(effectIndex)) {
        return;
      }

      // COMPLETE is passed explicitly instead of the asset's own removal behavior, and the change
      // goes through this interaction's command buffer.
      effectController.removeEffect(ref, effectIndex, RemovalBehavior.COMPLETE, buffer);
    } catch (Throwable t) {
      // Any throwable is printed with its message and swallowed, so a failed removal does not
      // propagate out of firstRun.
      System.out.println("[Mjolnir] Complete effect removal failed: " + t.getMessage());
    }
  }

  /**
   * Left empty, so nothing is predicted on the client.
   */
  @Override
  protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
    // No client-side behavior.
  }
}
