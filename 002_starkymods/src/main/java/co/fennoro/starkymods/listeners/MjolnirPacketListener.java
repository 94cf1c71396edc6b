/*
 * Watches inbound player packets for the Mjolnir plugin. Drop packets may save the held hammer's
 * signature energy. Craft window actions are checked against rune gates and the configured Mjolnir
 * recipe. Any packet can trigger a throttled hot-reload poll. register installs a single inbound
 * adapter that routes to handleDropSave and handleCraftWindowAction, and per-player timestamps in
 * concurrent maps throttle chat messages and the poll. A short-lived cache of operator status is
 * shared by the craft bypass and the poll calls.
 */
package co.fennoro.starkymods.listeners;

import co.fennoro.starkymods.StarkyMjolnir;
import co.fennoro.starkymods.config.ConfigManager;
import co.fennoro.starkymods.interactions.MjolnirSignatureEnergyStore;
import co.fennoro.starkymods.recipe.MjolnirRuneGate;
import co.fennoro.starkymods.util.MjolnirInventoryCompat;
import co.fennoro.starkymods.util.MjolnirItemIds;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.inventory.DropItemStack;
import com.hypixel.hytale.protocol.packets.window.CraftRecipeAction;
import com.hypixel.hytale.protocol.packets.window.SendWindowAction;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MjolnirPacketListener {

    /**
     * Counted as a Mjolnir item by isMjolnirItem alongside the weapon ids, so dropping it also
     * saves signature energy.
     */
    private static final String MJOLNIR_CALLER_ID = "Weapon_Mjolnir_Caller_Starky";
    /**
     * Compared with a drop packet's inventorySectionId so that only drops from the hotbar section
     * save energy.
     */
    private static final int HOTBAR_SECTION_ID = -1;

    private static final String CRAFT_DISABLED_MESSAGE = "Mjolnir crafting is currently disabled.";
    private static final String RUNE_CRAFT_DISABLED_MESSAGE = "This Mjolnir runestone is disabled on this server.";
    private static final String CRAFT_SUCCESS_MESSAGE = "Whosoever holds this hammer, if they be worthy, shall possess the power of Thor";
    private static final String CRAFT_SOUND_EVENT_ID = "SFX_Mjolnir_Craft";

    /**
     * sendWithCooldown uses a strict greater-than, so the same message repeats only once more than
     * this many milliseconds have passed.
     */
    private static final long CRAFT_DISABLED_COOLDOWN_MS = 2000L;
    private static final long CRAFT_SUCCESS_COOLDOWN_MS = 1000L;

    /**
     * Refusals and successes use separate maps, so a recent refusal message never suppresses a
     * success message, or the reverse.
     */
    private static final Map<UUID, Long> disabledMessageCooldown = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> successMessageCooldown = new ConcurrentHashMap<>();

    public static void register() {
        PacketAdapters.registerInbound((player, packet) -> {
            if (packet instanceof DropItemStack) {
                // A drop is never refused here; after saving energy, control falls through to the
                // hot-reload poll and the adapter returns false.
                handleDropSave(player, packet);
            } else if (packet instanceof SendWindowAction windowAction
                    && handleCraftWindowAction(player, windowAction)) {
                // A refused craft returns before the poll, so that packet never triggers a
                // hot-reload check.
                return true;
            }
            // Mjolnir hot-reload poll — runs for every inbound packet, but is gated:
            //   1. Only when a hot-reload is pending, and
            //   2. Throttled to PERIODIC_INTERVAL_MS per player.
            StarkyMjolnir plugin = StarkyMjolnir.getInstance();
            // The pending check comes first so that shouldRunPeriodic records no timestamp while
            // nothing is pending; with the order swapped, idle packets would keep resetting the
            // throttle.
            if (plugin.isAnyHotReloadPending() && shouldRunPeriodic(player.getUuid())) {
                // Operator status is looked up once and the same value goes to all four polls.
                boolean isOp = isOp(player.getUuid());
                plugin.pollDamageHotReload(player, isOp);
                plugin.pollCraftHotReload(player, isOp);
                plugin.pollMainConfigHotReload(player, isOp);
                plugin.pollControlsHotReload(player, isOp);
            }
            return false;
        });
    }

    private static boolean handleCraftWindowAction(PlayerRef player, SendWindowAction windowAction) {
        // Only craft actions are examined; every other window action passes through with false.
        if (!(windowAction.action instanceof CraftRecipeAction recipeAction)) {
            return false;
        }

        String recipeId = recipeAction.recipeId;
        // The rune gate is checked for every recipe id, before the Mjolnir match, and refuses even
        // operators.
        if (MjolnirRuneGate.isRecipeBlocked(recipeId)) {
            sendWithCooldown(
                    player.getUuid(),
                    CRAFT_DISABLED_COOLDOWN_MS,
                    disabledMessageCooldown,
                    RUNE_CRAFT_DISABLED_MESSAGE,
                    player);
            return true;
        }

        String mjolnirId = ConfigManager.getMjolnirRecipeId();
        // The match ignores case; a null id on either side counts as not Mjolnir, and the craft
        // proceeds untouched.
        if (recipeId == null || mjolnirId == null || !recipeId.equalsIgnoreCase(mjolnirId)) {
            return false;
        }

        UUID uuid = player.getUuid();
        // Operators bypass the block on the original recipe; everyone else is refused with a
        // throttled message.
        if (StarkyMjolnir.getInstance().isOriginalBlocked() && !isOp(uuid)) {
            sendWithCooldown(uuid, CRAFT_DISABLED_COOLDOWN_MS, disabledMessageCooldown, CRAFT_DISABLED_MESSAGE, player);
            return true;
        }

        // The success message is throttled to once a second, but the sound plays on every accepted
        // Mjolnir craft packet; false lets the craft continue.
        sendWithCooldown(uuid, CRAFT_SUCCESS_COOLDOWN_MS, successMessageCooldown, CRAFT_SUCCESS_MESSAGE, player);
        playCraftSound(player);
        return false;
    }

    // Per-player throttle interval for the hot-reload poll.
    private static final long PERIODIC_INTERVAL_MS = 200L;
    private static final Map<UUID, Long> periodicCooldown = new ConcurrentHashMap<>();

    // 5-second TTL op-status cache: avoids querying PermissionsModule on every
    // inbound packet when hot-reload is pending.
    private static final long OP_CACHE_TTL_MS = 5_000L;
    private record OpStatus(boolean isOp, long expiryMs) {}
    private static final Map<UUID, OpStatus> opStatusCache = new ConcurrentHashMap<>();

    /**
     * Returns true (and records the time) if no run was recorded for this player within
     * the last {@link #PERIODIC_INTERVAL_MS}; always true for a null UUID.
     */
    private static boolean shouldRunPeriodic(UUID uuid) {
        // A null UUID has no map key, so it is never throttled.
        if (uuid == null) return true;
        long now = System.currentTimeMillis();
        Long last = periodicCooldown.get(uuid);
        // Example: a run recorded at 1000 ms blocks a packet at 1150 ms (150 < 200), while one at
        // 1200 ms runs and records 1200.
        if (last != null && (now - last) < PERIODIC_INTERVAL_MS) {
            return false;
        }
        periodicCooldown.put(uuid, now);
        return true;
    }

    /**
     * Returns the cached op status for this player, querying PermissionsModule only when
     * the entry is absent or expired (TTL = {@link #OP_CACHE_TTL_MS}).
     */
    private static boolean isOp(UUID uuid) {
        if (uuid == null) return false;
        long now = System.currentTimeMillis();
        OpStatus cached = opStatusCache.get(uuid);
        // Example: a lookup at 10 000 ms caches the result until 15 000 ms; a call at exactly 15
        // 000 ms queries permissions again.
        if (cached != null && now < cached.expiryMs()) {
            return cached.isOp();
        }
        boolean result = computeOp(uuid);
        opStatusCache.put(uuid, new OpStatus(result, now + OP_CACHE_TTL_MS));
        return result;
    }

    /**
     * Any of the three permission strings counts as operator; a missing PermissionsModule yields
     * false, and that false is cached too.
     */
    private static boolean computeOp(UUID uuid) {
        PermissionsModule permissionsModule = PermissionsModule.get();
        return uuid != null && permissionsModule != null && (
                permissionsModule.hasPermission(uuid, "*") ||
                permissionsModule.hasPermission(uuid, "OP") ||
                permissionsModule.hasPermission(uuid, "op"));
    }

    private static void sendWithCooldown(
            UUID uuid,
            long cooldownMs,
            Map<UUID, Long> cooldownMap,
            String message,
            PlayerRef player) {
        long now = System.currentTimeMillis();
        // A missing entry defaults to 0, so a player's first message is sent. Example with a 2000
        // ms cooldown: last sent at 5000, a call at 7000 is suppressed (2000 is not > 2000), and
        // one at 7001 is sent.
        long last = cooldownMap.getOrDefault(uuid, 0L);
        if (now - last > cooldownMs) {
            player.sendMessage(Message.raw(message));
            cooldownMap.put(uuid, now);
        }
    }

    private static void playCraftSound(PlayerRef player) {
        if (player == null || !player.isValid()) {
            return;
        }
        // -1 marks the sound asset as absent; in that case the craft goes on silently.
        int soundIndex = SoundEvent.getAssetMap().getIndexOrDefault(CRAFT_SOUND_EVENT_ID, -1);
        if (soundIndex < 0) {
            return;
        }
        SoundUtil.playSoundEvent2dToPlayer(player, soundIndex, SoundCategory.SFX);
    }

    private static void handleDropSave(PlayerRef playerRef, Object packet) {
        if (!(packet instanceof DropItemStack dropPacket)) {
            return;
        }
        // When keep-on-swap is disabled, drops are ignored entirely.
        if (!ConfigManager.isSignatureEnergyKeepOnSwapEnabled()) {
            return;
        }

        Holder<EntityStore> holder = playerRef.getHolder();
        if (holder == null) {
            return;
        }

        Ref<EntityStore> entityRef = playerRef.getReference();
        // The store is derived only when a reference exists; the following check then rejects a
        // missing store, a missing reference or a stale reference.
        Store<EntityStore> store = entityRef == null ? null : entityRef.getStore();
        if (store == null || entityRef == null || !entityRef.isValid()) {
            return;
        }

        if (dropPacket.inventorySectionId != HOTBAR_SECTION_ID) {
            return;
        }

        byte activeSlot = MjolnirInventoryCompat.getActiveHotbarSlot(store, entityRef);
        // Only dropping the active hotbar slot counts, because the item checked next is the one in
        // hand.
        if (dropPacket.slotId != activeSlot) {
            return;
        }

        ItemStack itemInHand = MjolnirInventoryCompat.getItemInHand(store, entityRef);
        if (itemInHand == null || !isMjolnirItem(itemInHand.getItemId())) {
            return;
        }

        EntityStatValue signatureEnergy = getSignatureEnergyValue(holder);
        if (signatureEnergy == null) {
            return;
        }

        UUID uuid = playerRef.getUuid();
        // Stores the current energy keyed by player UUID in MjolnirSignatureEnergyStore.
        MjolnirSignatureEnergyStore.save(uuid, signatureEnergy.get());
    }

    private static EntityStatValue getSignatureEnergyValue(Holder<EntityStore> holder) {
        // A holder without a stat map yields null, which makes handleDropSave skip saving.
        EntityStatMap statMap = holder.getComponent(EntityStatMap.getComponentType());
        if (statMap == null) {
            return null;
        }
        return statMap.get(DefaultEntityStatTypes.getSignatureEnergy());
    }

    private static boolean isMjolnirItem(String itemId) {
        return MjolnirItemIds.isMjolnirWeapon(itemId)
                || MJOLNIR_CALLER_ID.equals(itemId);
    }
}
