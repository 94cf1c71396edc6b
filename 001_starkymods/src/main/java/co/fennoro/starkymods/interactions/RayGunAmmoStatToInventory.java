/*
 * Moves a player's Ammo stat into ammo item stacks in the player's combined inventory. The stat is
 * rounded to a whole count and added in chunks of at most AMMO_ITEM_MAX_STACK, and the stat is
 * then lowered. The static helper stops when the inventory is full and lowers the stat only by
 * what was actually added. The interaction's firstRun clears the whole rounded amount at once and
 * spawns whatever did not fit as item drops at the player.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.RayGunInventoryCompat;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class RayGunAmmoStatToInventory extends SimpleInstantInteraction {
    private static final String AMMO_ITEM_ID = "Weapon_RayGun_Ammo";
    /**
     * Upper bound on the quantity requested per addItemStack call; both conversion loops split the
     * total into chunks of this size, so 650 ammo becomes requests of 300, 300 and 50.
     */
    private static final int AMMO_ITEM_MAX_STACK = 300;

    @Nonnull
    public static final BuilderCodec<RayGunAmmoStatToInventory> CODEC = BuilderCodec.builder(
            RayGunAmmoStatToInventory.class,
            RayGunAmmoStatToInventory::new,
            SimpleInstantInteraction.CODEC
        )
        .documentation("Converts player Ammo stat into Weapon_RayGun_Ammo items.")
        .build();

    /**
     * Returns the number of items added and leaves everything that did not fit in the stat, so
     * nothing is dropped; a missing stat, a non-positive amount or no resolvable combined
     * container each return 0 without touching the stat.
     */
    public static int convertAmmoToInventoryWithoutDrop(@Nonnull Player player, @Nonnull EntityStatMap statMap) {
        int ammoStatId = DefaultEntityStatTypes.getAmmo();
        EntityStatValue ammoStat = statMap.get(ammoStatId);
        if (ammoStat == null) {
            return 0;
        }

        float ammoValue = Math.max(0.0F, ammoStat.get());
        // Rounds to the nearest whole item, so 2.4 converts 2 and 2.6 converts 3; the later
        // subtraction is clamped at zero for the second case.
        int ammoToConvert = Math.max(0, Math.round(ammoValue));
        if (ammoToConvert <= 0) {
            return 0;
        }

        Ref<EntityStore> playerRef = player.getReference();
        ItemContainer everything = RayGunInventoryCompat.getCombinedEverything(
            playerRef,
            playerRef != null ? playerRef.getStore() : null
        );
        if (everything == null) {
            return 0;
        }

        int converted = 0;
        int remaining = ammoToConvert;
        // Each pass requests one chunk and counts only what the container accepted, the requested
        // amount minus the remainder quantity; a null transaction or a pass that adds nothing ends
        // the loop, so a full inventory cannot keep it spinning.
        while (remaining > 0) {
            int amount = Math.min(AMMO_ITEM_MAX_STACK, remaining);
            ItemStack queryStack = new ItemStack(AMMO_ITEM_ID, amount);
            ItemStackTransaction addTx = everything.addItemStack(queryStack);
            if (addTx == null) {
                break;
            }

            ItemStack remainderStack = addTx.getRemainder();
            int remainder = remainderStack != null && !remainderStack.isEmpty()
                ? Math.max(0, remainderStack.getQuantity())
                : 0;
            int added = Math.max(0, amount - remainder);
            if (added <= 0) {
                break;
            }

            converted += added;
            remaining -= added;
        }

        if (converted > 0) {
            // Subtracts only what was added, e.g. 650 ammo with room for 400 items leaves 250 in
            // the stat; with ammo 2.6 fully added this gives max(0, -0.4) = 0.
            statMap.setStatValue(ammoStatId, Math.max(0.0F, ammoValue - converted));
        }

        return converted;
    }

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

        Player player = resolvePlayer(commandBuffer, context);
        if (player == null) {
            return;
        }

        Ref<EntityStore> playerRef = player.getReference();
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        EntityStatMap statMap = commandBuffer.getComponent(playerRef, EntityStatMap.getComponentType());
        if (statMap == null) {
            return;
        }

        int ammoStatId = DefaultEntityStatTypes.getAmmo();
        EntityStatValue ammoStat = statMap.get(ammoStatId);
        if (ammoStat == null) {
            return;
        }

        float ammoValue = Math.max(0.0F, ammoStat.get());
        int ammoToConvert = Math.max(0, Math.round(ammoValue));
        // A fraction below one half rounds to zero items, e.g. 0.4, so the stat is zeroed here
        // instead of leaving that leftover in place.
        if (ammoToConvert <= 0) {
            if (ammoValue > 0.0F) {
                statMap.setStatValue(ammoStatId, 0.0F);
            }
            return;
        }

        // May be null; the loop below then treats every chunk as unplaced and drops all of it.
        ItemContainer everything = RayGunInventoryCompat.getCombinedEverything(playerRef, commandBuffer);

        // Consume the ammo stat up front; whatever does not fit in the inventory is dropped at the player.
        statMap.setStatValue(ammoStatId, Math.max(0.0F, ammoValue - ammoToConvert));

        // Unlike the helper, remaining drops by the whole chunk on each pass whether or not it
        // fit, because the unplaced part of each chunk goes into the world as a drop instead of
        // back into the stat.
        int remaining = ammoToConvert;
        while (remaining > 0) {
            int amount = Math.min(AMMO_ITEM_MAX_STACK, remaining);
            ItemStack queryStack = new ItemStack(AMMO_ITEM_ID, amount);
            // Starts as the whole chunk so that a null container or a null transaction drops the
            // full amount.
            ItemStack remainderStack = queryStack;

            if (everything != null) {
                ItemStackTransaction addTx = everything.addItemStack(queryStack);
                if (addTx != null) {
                    remainderStack = addTx.getRemainder();
                }
            }

            if (remainderStack != null && !remainderStack.isEmpty() && remainderStack.getQuantity() > 0) {
                dropAtPlayerPosition(commandBuffer, context, playerRef, remainderStack);
            }

            remaining -= amount;
        }

    }

    /**
     * Spawns the stack as a world item at the owner's look position, falling back from the player
     * to the context entity and then to the owning entity; if none of them is valid the stack is
     * not spawned.
     */
    private void dropAtPlayerPosition(
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull InteractionContext context,
        Ref<EntityStore> playerRef,
        @Nonnull ItemStack stack
    ) {
        Ref<EntityStore> ownerRef = playerRef;
        if (ownerRef == null || !ownerRef.isValid()) {
            ownerRef = context.getEntity() != null ? context.getEntity() : context.getOwningEntity();
        }

        if (ownerRef == null || !ownerRef.isValid()) {
            return;
        }

        Transform look = TargetUtil.getLook(ownerRef, commandBuffer);
        // Without a look transform or position the drop is placed at the world origin.
        Vector3d position = look != null && look.getPosition() != null
            ? new Vector3d(look.getPosition())
            : new Vector3d(0.0, 0.0, 0.0);

        Holder<EntityStore> dropHolder = ItemComponent.generateItemDrop(
            commandBuffer,
            stack,
            position,
            Rotation3f.IDENTITY,
            0.5F,
            1.5F,
            0.0F
        );
        commandBuffer.addEntity(dropHolder, AddReason.SPAWN);
    }

    /**
     * Tries the context entity first, then the owning entity, returning the first one that carries
     * a Player component.
     */
    private Player resolvePlayer(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context) {
        Player player = getPlayerFromRef(commandBuffer, context.getEntity());
        if (player != null) {
            return player;
        }
        return getPlayerFromRef(commandBuffer, context.getOwningEntity());
    }

    private Player getPlayerFromRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return null;
        }

        return commandBuffer.getComponent(ref, Player.getComponentType());
    }
}
