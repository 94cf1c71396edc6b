/*
 * Restores stats on the player entity when the RayGun is drawn. firstRun resolves the player
 * through resolvePlayerRef, reads its PlayerRef and EntityStatMap through the command buffer, and
 * copies values from RayGunSignatureEnergyStore into the stats; RayGunSignatureEnergySave fills
 * that store and reuses resolvePlayerRef, so both sides act on the same entity.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Restores the Signature Energy and Ammo saved for the player, when the RayGun is taken out. The
 * saved ammo, from a swap or from a disconnect, is handed back once and then cleared.
 */
public class RayGunSignatureEnergyLoad extends SimpleInstantInteraction {

    /**
     * Adds no fields of its own; every setting comes from SimpleInstantInteraction.CODEC.
     */
    @Nonnull
    public static final BuilderCodec<RayGunSignatureEnergyLoad> CODEC = BuilderCodec.builder(
            RayGunSignatureEnergyLoad.class,
            RayGunSignatureEnergyLoad::new,
            SimpleInstantInteraction.CODEC
    ).documentation("Restores the player's saved Signature Energy and Ammo for the RayGun.").build();

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Ref<EntityStore> playerRef = resolvePlayerRef(commandBuffer, context);
        // No entity with a PlayerRef, so there is no UUID to look up.
        if (playerRef == null) {
            return;
        }

        PlayerRef player = commandBuffer.getComponent(playerRef, PlayerRef.getComponentType());
        EntityStatMap statMap = commandBuffer.getComponent(playerRef, EntityStatMap.getComponentType());
        if (player == null || statMap == null) {
            return;
        }

        UUID uuid = player.getUuid();
        Float signatureEnergy = RayGunSignatureEnergyStore.load(uuid);
        // Null means nothing was saved for this UUID, and the current stat is left as it is.
        if (signatureEnergy != null) {
            statMap.setStatValue(DefaultEntityStatTypes.getSignatureEnergy(), signatureEnergy);
        }
        // Cleared once restored, so the same ammo cannot come back twice.
        Float ammo = RayGunSignatureEnergyStore.loadAmmo(uuid);
        // Worked case: a stored 12.0 sets the Ammo stat to 12.0 and stores 0.0, so the next draw
        // sees 0.0 and leaves Ammo alone; a stored value of 0.0 or less is skipped the same way.
        if (ammo != null && ammo > 0.0F) {
            statMap.setStatValue(DefaultEntityStatTypes.getAmmo(), ammo);
            RayGunSignatureEnergyStore.saveAmmo(uuid, 0.0F);
        }
    }

    /**
     * The acting entity, else the owning one, whichever has a PlayerRef.
     */
    static Ref<EntityStore> resolvePlayerRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context) {
        Ref<EntityStore> ref = context.getEntity();
        // The validity check comes before the component lookup, so a stale ref is never queried.
        if (ref != null && ref.isValid() && commandBuffer.getComponent(ref, PlayerRef.getComponentType()) != null) {
            return ref;
        }
        ref = context.getOwningEntity();
        // Null when neither entity is a valid one with a PlayerRef, which makes both callers
        // return without change.
        return ref != null && ref.isValid() && commandBuffer.getComponent(ref, PlayerRef.getComponentType()) != null ? ref : null;
    }
}
