/*
 * Watches inbound client packets to stop non-operators from crafting the ray gun weapon or its
 * ammo while the plugin reports those recipes as blocked. On disconnect, ammo loaded in a held ray
 * gun is moved back into the inventory, and any ammo that stays on the stat is saved through
 * RayGunSignatureEnergyStore.saveAmmo. Every inbound packet also drives the plugin's craft and
 * damage hot-reload polls. A per-player timestamp map limits the "disabled" chat message to one
 * per cooldown window.
 */
package co.fennoro.starkymods.listeners;

import co.fennoro.starkymods.StarkyRayGun;
import co.fennoro.starkymods.config.RayGunConfigManager;
import co.fennoro.starkymods.interactions.RayGunAmmoStatToInventory;
import co.fennoro.starkymods.interactions.RayGunSignatureEnergyStore;
import co.fennoro.starkymods.util.RayGunInventoryCompat;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.protocol.packets.window.CraftRecipeAction;
import com.hypixel.hytale.protocol.packets.window.SendWindowAction;
import com.hypixel.hytale.protocol.packets.window.WindowAction;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RayGunPacketListener {

    private static final String RAYGUN_WEAPON_ID = "Weapon_RayGun_Starky";
    private static final String CRAFT_DISABLED_MESSAGE = "RayGun crafting is currently disabled.";
    private static final String AMMO_CRAFT_DISABLED_MESSAGE = "RayGun Ammo crafting is currently disabled.";
    /**
     * A player spamming the craft button sees the disabled message at most once per 2000 ms.
     */
    private static final long CRAFT_DISABLED_COOLDOWN_MS = 2000L;

    /**
     * Shared by both messages, so a weapon message also holds back an ammo message sent within the
     * same window.
     */
    private static final Map<UUID, Long> disabledMessageCooldown = new HashMap<>();

    public static void register() {
        PacketAdapters.registerInbound((player, packet) -> {
            // Checked once per packet and reused for both hot-reload polls and both craft checks;
            // the polls run for every packet, whatever its type.
            boolean isOp = isOp(player.getUuid());

            StarkyRayGun.getInstance().pollCraftHotReload(player, isOp);
            StarkyRayGun.getInstance().pollDamageHotReload(player, isOp);

            // Only craft actions inside window packets are inspected; every other packet falls
            // through to return false.
            if (packet instanceof SendWindowAction sendWindowAction) {
                WindowAction action = sendWindowAction.action;
                if (action instanceof CraftRecipeAction recipeAction) {
                    String recipeId = recipeAction.recipeId;
                    // The weapon rule is tested first, so if both configured recipe ids are equal
                    // only the weapon rule and its message apply.
                    if (isRayGunWeaponCraftRecipe(recipeId)) {
                        if (StarkyRayGun.getInstance().isOriginalBlocked() && !isOp) {
                            sendWithCooldown(
                                player.getUuid(),
                                CRAFT_DISABLED_COOLDOWN_MS,
                                disabledMessageCooldown,
                                CRAFT_DISABLED_MESSAGE,
                                player
                            );
                            // Returns true only for a blocked craft request from a non-operator.
                            return true;
                        }
                    } else if (isRayGunAmmoCraftRecipe(recipeId)) {
                        if (StarkyRayGun.getInstance().isAmmoBlocked() && !isOp) {
                            sendWithCooldown(
                                player.getUuid(),
                                CRAFT_DISABLED_COOLDOWN_MS,
                                disabledMessageCooldown,
                                AMMO_CRAFT_DISABLED_MESSAGE,
                                player
                            );
                            return true;
                        }
                    }
                }
            }

            return false;
        });
    }

    /**
     * Each missing piece (event, valid ref, holder, Player component, stat map, ammo stat) ends
     * the method silently, so a partly torn-down player is skipped.
     */
    public static void handleDisconnect(PlayerDisconnectEvent event) {
        if (event == null) {
            return;
        }

        PlayerRef playerRef = event.getPlayerRef();
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        Holder<EntityStore> holder = playerRef.getHolder();
        if (holder == null) {
            return;
        }

        Player player = holder.getComponent(Player.getComponentType());
        if (player == null) {
            return;
        }

        ItemStack itemInHand = RayGunInventoryCompat.getItemInHand(playerRef.getReference(), playerRef.getReference() != null ? playerRef.getReference().getStore() : null);

        if (!isRayGunWeapon(itemInHand)) {
            return;
        }

        EntityStatMap statMap = holder.getComponent(EntityStatMap.getComponentType());
        if (statMap == null) {
            return;
        }

        EntityStatValue ammoStat = statMap.get(DefaultEntityStatTypes.getAmmo());
        // Under one unit there is nothing to convert, e.g. 0.6 ammo is left on the stat and is not
        // saved.
        if (ammoStat == null || ammoStat.get() < 1.0f) {
            return;
        }

        RayGunAmmoStatToInventory.convertAmmoToInventoryWithoutDrop(player, statMap);

        // The stat is read again because the conversion may have changed it. Negatives clamp to 0,
        // and only a remainder of at least 1 is saved, e.g. 2.5 is stored but 0.4 is not.
        EntityStatValue remainingAmmoStat = statMap.get(DefaultEntityStatTypes.getAmmo());
        float remainingAmmo = remainingAmmoStat != null ? Math.max(0.0f, remainingAmmoStat.get()) : 0.0f;
        if (remainingAmmo >= 1.0f) {
            RayGunSignatureEnergyStore.saveAmmo(playerRef.getUuid(), remainingAmmo);
        }
    }

    private static boolean isRayGunWeaponCraftRecipe(String recipeId) {
        if (recipeId == null) {
            return false;
        }
        return recipeId.equalsIgnoreCase(RayGunConfigManager.getWeaponRecipeId());
    }

    private static boolean isRayGunAmmoCraftRecipe(String recipeId) {
        if (recipeId == null) {
            return false;
        }
        return recipeId.equalsIgnoreCase(RayGunConfigManager.getAmmoRecipeId());
    }

    /**
     * Counts as operator when holding "*", "OP" or "op"; a null UUID or a missing permissions
     * module means not an operator.
     */
    private static boolean isOp(UUID uuid) {
        PermissionsModule permissionsModule = PermissionsModule.get();
        return uuid != null
            && permissionsModule != null
            && (permissionsModule.hasPermission(uuid, "*")
            || permissionsModule.hasPermission(uuid, "OP")
            || permissionsModule.hasPermission(uuid, "op"));
    }

    /**
     * With no entry, last is 0, so a first message always passes. The comparison is strict, so a
     * repeat exactly 2000 ms later is still held back, and the timestamp only moves when a message
     * is actually sent.
     */
    private static void sendWithCooldown(UUID uuid, long cooldownMs, Map<UUID, Long> cooldownMap, String message, PlayerRef player) {
        long now = System.currentTimeMillis();
        long last = cooldownMap.getOrDefault(uuid, 0L);
        if (now - last > cooldownMs) {
            player.sendMessage(Message.raw(message));
            cooldownMap.put(uuid, now);
        }
    }

    /**
     * Substring match, so any item id that contains the weapon id counts as the ray gun.
     */
    private static boolean isRayGunWeapon(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        String itemId = stack.getItemId();
        if (itemId == null || itemId.isBlank()) {
            return false;
        }

        return itemId.contains(RAYGUN_WEAPON_ID);
    }
}
