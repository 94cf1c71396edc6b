/*
 * Called once per tick for each entity store, this runs the Mjolnir effects that apply while a
 * player holds the weapon in hand. For each valid player with a UUID it checks the held item. When
 * the item is not a Mjolnir, it drops that player's state and clears two marker effects. When it
 * is, it restores saved signature energy on the first tick of holding, syncs the marker effects,
 * regenerates stamina and mana every 100 ms, and starts a spin root chain every 50 ms. A static
 * map from UUID to timestamps carries state between ticks, and membership in that map also marks
 * "held Mjolnir last tick".
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.config.ConfigManager;
import co.fennoro.starkymods.util.MjolnirInventoryCompat;
import co.fennoro.starkymods.util.MjolnirItemIds;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class MjolnirHeldPassiveService {

    private static final String SHIELDCAP_LEFT_MARKER_EFFECT_ID = "Mjolnir_ShieldCapLeft_Marker";
    private static final String KICK_WINDOW_MARKER_EFFECT_ID = "Mjolnir_ShieldCap_Kick_Window_Marker";

    /**
     * The left-hand utility item must match one of these ids exactly for the shield marker to be
     * set.
     */
    private static final String[] SHIELDCAP_LEFT_ITEM_IDS = {
        "Weapon_ShieldLeft_CaptainAmerica_Starky",
        "Weapon_ShieldLeft_Vibranium_Starky",
        "Weapon_ShieldLeft_CaptainCarter_Starky",
        "Weapon_ShieldLeft_Georgio_Starky",
        "Weapon_ShieldLeft_AntiCaptainAmerica_Starky",
        "Weapon_ShieldLeft_Archangel_Starky"
    };

    private static final String SPIN_ROOT_ID = "Root_Mjolnir_Held_Passive_Spin_Internal";
    private static final String OVERCHARGED_STATUS_STAT_ID = "MjolnirOverchargedStatus";
    private static final long RESOURCE_INTERVAL_MS = 100L;
    private static final long SPIN_INTERVAL_MS = 50L;
    private static final float FULL_PERCENT = 100.0F;
    private static final float STAMINA_GAIN = 0.05F;
    private static final float MANA_GAIN = 3.4F;
    private static final float MANA_OVERCHARGED_GAIN = 8.0F;
    private static final float OVERCHARGED_THRESHOLD = 1.0F;
    /**
     * Static and volatile, so the flag is shared across stores and threads; the only assignment in
     * this class sets it to true, after which no spin chains are started.
     */
    private static volatile boolean externalRootTriggerDisabled;
    /**
     * Static across all stores; a UUID is present only while that player was seen holding a
     * Mjolnir.
     */
    private static final Map<UUID, PassiveState> STATES = new ConcurrentHashMap<>();

    private MjolnirHeldPassiveService() {
    }

    static void tickStore(Store<EntityStore> store) {
        if (store == null) {
            return;
        }

        EntityStore entityStore = store.getExternalData();
        if (entityStore == null) {
            return;
        }

        World world = entityStore.getWorld();
        if (world == null || !world.isAlive()) {
            // Clears every player's state, including players in other stores, because the map is
            // shared.
            STATES.clear();
            return;
        }

        // One wall-clock reading serves every player in this pass, so all interval checks in one
        // tick compare against the same time.
        long nowMs = System.currentTimeMillis();
        store.forEachChunk(Player.getComponentType(), (chunk, commandBuffer) -> {
            for (int index = 0; index < chunk.size(); index++) {
                Ref<EntityStore> playerRef = chunk.getReferenceTo(index);
                if (playerRef == null || !playerRef.isValid()) {
                    continue;
                }

                Player player = commandBuffer.getComponent(playerRef, Player.getComponentType());
                if (player == null) {
                    continue;
                }

                PlayerRef playerRefComponent = commandBuffer.getComponent(playerRef, PlayerRef.getComponentType());
                UUID playerUuid = playerRefComponent == null ? null : playerRefComponent.getUuid();
                if (playerUuid == null) {
                    continue;
                }

                ItemStack heldItem = MjolnirInventoryCompat.getItemInHand(commandBuffer, playerRef);
                if (!isHeldMjolnir(heldItem)) {
                    // Markers are removed only when the player had state, so a player who never
                    // held a Mjolnir gets no effect lookups on each tick.
                    if (STATES.remove(playerUuid) != null) {
                        // Mjolnir was put away: clear its marker effects.
                        setMarkerEffect(commandBuffer, playerRef, SHIELDCAP_LEFT_MARKER_EFFECT_ID, false);
                        setMarkerEffect(commandBuffer, playerRef, KICK_WINDOW_MARKER_EFFECT_ID, false);
                    }
                    continue;
                }

                // This must be read before computeIfAbsent, which would always make the key
                // present; it detects the first tick after a Mjolnir enters the hand.
                boolean wasHoldingMjolnir = STATES.containsKey(playerUuid);
                PassiveState state = STATES.computeIfAbsent(playerUuid, ignored -> new PassiveState());
                if (!wasHoldingMjolnir) {
                    restoreSignatureEnergyOnSwap(commandBuffer, playerRef, playerUuid);
                }

                // The markers are synced before the interaction manager check, so they still
                // update for players who have no manager.
                maintainClickRouteMarkers(commandBuffer, playerRef, playerUuid);

                InteractionManager interactionManager = commandBuffer.getComponent(playerRef, InteractionModule.get().getInteractionManagerComponent());
                if (interactionManager == null) {
                    continue;
                }

                // New state holds 0, and epoch milliseconds are far above 100, so the first tick
                // of holding regenerates at once. After that, regen runs at most 10 times per
                // second: up to 0.5 stamina and 34 mana per second, or 80 mana when overcharged.
                if (nowMs - state.lastResourceAtMs >= RESOURCE_INTERVAL_MS) {
                    state.lastResourceAtMs = nowMs;
                    applyPassiveResourceRegeneration(commandBuffer, playerRef);
                }

                // This check comes after regeneration, so turning off the spin loop in config
                // stops only the spin and leaves regen running.
                if (!ConfigManager.isConfigCheckedInteractionEnabled("Mjolnir_Charging_Spin_Loop")) {
                    continue;
                }

                // This allows at most 20 chain starts per second. If ticks arrive more slowly than
                // every 50 ms, a chain starts on every tick.
                if (nowMs - state.lastSpinAtMs >= SPIN_INTERVAL_MS) {
                    state.lastSpinAtMs = nowMs;
                    triggerRootInteraction(playerRef, interactionManager, commandBuffer, SPIN_ROOT_ID);
                }
            }
        });
    }

    private static void maintainClickRouteMarkers(
        CommandBuffer<EntityStore> commandBuffer,
        Ref<EntityStore> playerRef,
        UUID playerUuid
    ) {
        // Any RuntimeException from the inventory lookup, the kick window check or the effect
        // calls is swallowed, so it cannot escape the chunk loop and skip the other players in
        // this tick.
        try {
            ItemStack leftHandStack = MjolnirInventoryCompat.getUtilityItem(commandBuffer, playerRef);
            boolean hasShieldCapLeft = false;

            if (leftHandStack != null && leftHandStack.getItemId() != null) {
                String itemId = leftHandStack.getItemId();
                for (String shieldId : SHIELDCAP_LEFT_ITEM_IDS) {
                    if (shieldId.equals(itemId)) {
                        hasShieldCapLeft = true;
                        break;
                    }
                }
            }

            setMarkerEffect(commandBuffer, playerRef, SHIELDCAP_LEFT_MARKER_EFFECT_ID, hasShieldCapLeft);

            boolean kickWindowActive = MShieldCapThrowKickWindowCondition.isReturnKickWindowActive(playerUuid, playerRef);
            setMarkerEffect(commandBuffer, playerRef, KICK_WINDOW_MARKER_EFFECT_ID, kickWindowActive);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Changes the effect only when the wanted and current states differ, so calling this every
     * tick does nothing while they agree. An unknown effect id or a missing effect controller is
     * ignored.
     */
    private static void setMarkerEffect(
        CommandBuffer<EntityStore> commandBuffer,
        Ref<EntityStore> playerRef,
        String effectId,
        boolean wanted
    ) {
        EffectControllerComponent effectController = commandBuffer.getComponent(playerRef, EffectControllerComponent.getComponentType());
        if (effectController == null) {
            return;
        }

        int effectIndex = EntityEffect.getAssetMap().getIndexOrDefault(effectId, -1);
        if (effectIndex < 0) {
            return;
        }

        boolean active = effectController.hasEffect(effectIndex);
        if (wanted && !active) {
            EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectIndex);
            if (effect != null) {
                effectController.addEffect(playerRef, effect, commandBuffer);
            }
        } else if (!wanted && active) {
            effectController.removeEffect(playerRef, effectIndex, commandBuffer);
        }
    }

    private static void triggerRootInteraction(
        Ref<EntityStore> playerRef,
        InteractionManager interactionManager,
        CommandBuffer<EntityStore> commandBuffer,
        String rootId
    ) {
        if (externalRootTriggerDisabled) {
            return;
        }
        RootInteraction rootInteraction = RootInteraction.getAssetMap().getAsset(rootId);
        if (rootInteraction == null) {
            return;
        }

        try {
            // The chain is started as a Secondary interaction, in a context built for this
            // player's own interaction manager and this tick's command buffer.
            InteractionContext context = InteractionContext.forInteraction(
                interactionManager,
                playerRef,
                InteractionType.Secondary,
                commandBuffer
            );
            interactionManager.tryStartChain(playerRef, commandBuffer, InteractionType.Secondary, context, rootInteraction);
        } catch (RuntimeException exception) {
            if (!externalRootTriggerDisabled) {
                externalRootTriggerDisabled = true;
                System.out.println("[Mjolnir] Held passive external root trigger disabled after runtime failure: " + exception.getMessage());
            }
        }
    }

    private static void applyPassiveResourceRegeneration(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> playerRef) {
        EntityStatMap statMap = commandBuffer.getComponent(playerRef, EntityStatMap.getComponentType());
        if (statMap == null) {
            return;
        }

        addIfBelowPercent(statMap, DefaultEntityStatTypes.getStamina(), FULL_PERCENT, STAMINA_GAIN);
        // A status stat below 1 counts as overcharged and raises the mana step from 3.4 to 8.0;
        // stamina always gets 0.05.
        boolean overchargedActive = isStatBelow(statMap, OVERCHARGED_STATUS_STAT_ID, OVERCHARGED_THRESHOLD);
        addIfBelowPercent(statMap, DefaultEntityStatTypes.getMana(), FULL_PERCENT, overchargedActive ? MANA_OVERCHARGED_GAIN : MANA_GAIN);
    }

    private static void addIfBelowPercent(EntityStatMap statMap, int statId, float fullPercent, float amount) {
        EntityStatValue value = statMap.get(statId);
        if (value == null || value.getMax() <= 0.0F) {
            return;
        }

        // Example: 50 of 100 mana is 50%, so the step is added; at 100 of 100 the percent equals
        // 100 and nothing is added. The max check above keeps the division from dividing by zero.
        float percent = (value.get() / value.getMax()) * 100.0F;
        if (percent < fullPercent) {
            statMap.addStatValue(statId, amount);
        }
    }

    private static boolean isStatBelow(EntityStatMap statMap, String statId, float thresholdExclusive) {
        // -1 means the stat asset is not registered, which is treated as "not below" and therefore
        // as not overcharged.
        int resolvedStatId = EntityStatType.getAssetMap().getIndexOrDefault(statId, -1);
        if (resolvedStatId < 0) {
            return false;
        }

        EntityStatValue statValue = statMap.get(resolvedStatId);
        return statValue != null && statValue.get() < thresholdExclusive;
    }

    /**
     * Runs only on the first tick a Mjolnir is held and only when the keep-on-swap option is on.
     * It then overwrites the current signature energy with the stored value; if nothing is stored,
     * the stat is left as is.
     */
    private static void restoreSignatureEnergyOnSwap(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> playerRef, UUID playerUuid) {
        if (!ConfigManager.isSignatureEnergyKeepOnSwapEnabled()) {
            return;
        }

        Float cached = MjolnirSignatureEnergyStore.load(playerUuid);
        if (cached == null) {
            return;
        }

        EntityStatMap statMap = commandBuffer.getComponent(playerRef, EntityStatMap.getComponentType());
        if (statMap != null) {
            statMap.setStatValue(DefaultEntityStatTypes.getSignatureEnergy(), cached.floatValue());
        }
    }

    private static boolean isHeldMjolnir(ItemStack heldItem) {
        // Null and empty stacks count as not holding a Mjolnir; otherwise the item id decides.
        return heldItem != null && !heldItem.isEmpty() && MjolnirItemIds.isMjolnirWeapon(heldItem.getItemId());
    }

    /**
     * Last regen and last spin times in epoch milliseconds; both start at 0.
     */
    private static final class PassiveState {
        private long lastResourceAtMs;
        private long lastSpinAtMs;
    }
}
