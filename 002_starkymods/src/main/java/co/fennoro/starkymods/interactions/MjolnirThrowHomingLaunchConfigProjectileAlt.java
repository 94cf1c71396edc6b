/*
 * An Alt variant of the configured homing throw. It spawns a projectile at the owner's look and
 * registers it with MjolnirThrowHomingServiceAlt. Before spawning, it can swap the configured
 * ProjectileConfig for a Wan variant. This happens when the base ID is one of two known throw
 * configs and the held item passes MjolnirItemIds.isWanMjollnir. A projectile launched with the
 * wind config is also scheduled for removal after one second. Firing stops silently at the first
 * missing prerequisite, and registration only follows a successful spawn.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.MjolnirInventoryCompat;
import co.fennoro.starkymods.util.MjolnirItemIds;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.Intangible;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * The config field stays the base ID even when a Wan variant is spawned. The wind check and
 * markProjectile both use that base ID.
 */
public class MjolnirThrowHomingLaunchConfigProjectileAlt extends SimpleInstantInteraction
{
    private static final boolean DEBUG = false;
    private static final String LOG_PREFIX = "[MjolnirHomingDebug] ";
    /**
     * Only when config equals this ID is the spawned projectile scheduled for removal,
     * WIND_LIFETIME_MS milliseconds after launch.
     */
    private static final String WIND_CONFIG_ALT_ID = "Mjolnir_Wind_Config_Alt";
    private static final long WIND_LIFETIME_MS = 1000L;

    @Nonnull
    public static final BuilderCodec<MjolnirThrowHomingLaunchConfigProjectileAlt> CODEC;

    static
    {
        CODEC = BuilderCodec.builder(
                        MjolnirThrowHomingLaunchConfigProjectileAlt.class,
                        MjolnirThrowHomingLaunchConfigProjectileAlt::new,
                        SimpleInstantInteraction.CODEC
                )
                .appendInherited(
                        new KeyedCodec<>("Config", Codec.STRING),
                        (interaction, value) -> interaction.config = value,
                        interaction -> interaction.config,
                        (interaction, parent) -> interaction.config = parent.config
                )
                .addValidator(ProjectileConfig.VALIDATOR_CACHE.getValidator().late())
                .add()
                .build();
    }

    /**
     * Base ProjectileConfig asset ID filled in by CODEC. It may be swapped for a Wan variant at
     * launch.
     */
    protected String config;

    @Nullable
    private ProjectileConfig getConfig()
    {
        return ProjectileConfig.getAssetMap().getAsset(this.config);
    }

    /**
     * For example, with config "Mjolnir_Throw_Config_O_Alt" and a Wan item held, this returns the
     * "Mjolnir_Throw_Config_O_Wan_Alt" asset if it exists. If that asset is missing, or the item
     * or config does not match, it falls back to the base config, which may itself be null.
     */
    @Nullable
    private ProjectileConfig resolveConfigForHeldItem(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                      @Nonnull Ref<EntityStore> ownerRef,
                                                      @Nonnull InteractionContext context)
    {
        String wanConfigId = wanVariantConfigId(this.config);
        if (wanConfigId != null && isWanMjollnirHeld(commandBuffer, ownerRef, context))
        {
            ProjectileConfig wanConfig = ProjectileConfig.getAssetMap().getAsset(wanConfigId);
            if (wanConfig != null)
            {
                return wanConfig;
            }
        }
        return getConfig();
    }

    /**
     * Maps only two base IDs to Wan variants. Any other value, including null, returns null, and
     * no swap is attempted.
     */
    @Nullable
    private static String wanVariantConfigId(@Nullable String baseConfig)
    {
        if ("Mjolnir_Throw_Config_Alt".equals(baseConfig))
        {
            return "Mjolnir_Throw_Config_Wan_Alt";
        }
        if ("Mjolnir_Throw_Config_O_Alt".equals(baseConfig))
        {
            return "Mjolnir_Throw_Config_O_Wan_Alt";
        }
        return null;
    }

    /**
     * Prefers the item recorded in the interaction context. It reads the owner's hand through
     * MjolnirInventoryCompat only when the context item is null or empty.
     */
    private static boolean isWanMjollnirHeld(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                             @Nonnull Ref<EntityStore> ownerRef,
                                             @Nonnull InteractionContext context)
    {
        ItemStack held = context.getHeldItem();
        if (held == null || held.isEmpty())
        {
            held = MjolnirInventoryCompat.getItemInHand(commandBuffer, ownerRef);
        }
        return held != null && MjolnirItemIds.isWanMjollnir(held.getItemId());
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type,
                            @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler)
    {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Ref<EntityStore> ownerRef = context.getEntity();

        if (commandBuffer == null || ownerRef == null || !ownerRef.isValid())
        {
            debug("LaunchConfig aborted: missing command buffer or invalid owner ref.");
            return;
        }

        // The Wan check runs before the UUID check, so it happens even for owners that later abort
        // for lacking a UUIDComponent.
        ProjectileConfig projectileConfig = this.resolveConfigForHeldItem(commandBuffer, ownerRef, context);

        if (projectileConfig == null)
        {
            debug("LaunchConfig aborted: config not found -> " + this.config);
            return;
        }

        UUIDComponent uuidComponent = commandBuffer.getComponent(ownerRef, UUIDComponent.getComponentType());

        if (uuidComponent == null)
        {
            debug("LaunchConfig aborted: UUIDComponent missing.");
            return;
        }

        // The owner's UUID is passed to markProjectile below. Owners without a UUIDComponent have
        // already returned.
        UUID ownerUuid = uuidComponent.getUuid();

        debugOwnerState("pre-spawn", context, commandBuffer, ownerRef);

        // The look transform gives both the spawn origin and the launch heading.
        Transform look = TargetUtil.getLook(ownerRef, commandBuffer);
        Vector3d position = look.getPosition();
        Vector3d direction = look.getDirection();

        Ref<EntityStore> projectileRef = ProjectileModule.get().spawnProjectile(
                ownerRef,
                commandBuffer,
                projectileConfig,
                position,
                direction
        );

        // Nothing is scheduled or registered when the spawn fails.
        if (projectileRef == null)
        {
            debug("LaunchConfig aborted: spawnProjectile returned null.");
            return;
        }

        // Logs the base config ID, not the Wan variant that may actually have been spawned.
        debug("LaunchConfig spawned | config=" + this.config
                + " | projectileRef=" + projectileRef
                + " | validNow=" + projectileRef.isValid());

        if (WIND_CONFIG_ALT_ID.equals(this.config))
        {
            // The store comes from the command buffer. The third argument is passed as null, and
            // the delay is WIND_LIFETIME_MS.
            MjolnirSafeRemoveProjectile.scheduleSafeRemoval(commandBuffer.getStore(), projectileRef, null, WIND_LIFETIME_MS);
        }

        // Unlike the non-Alt launcher, this passes the base config ID to the homing service along
        // with the owner and projectile.
        MjolnirThrowHomingServiceAlt.markProjectile(ownerUuid, ownerRef, projectileRef, this.config);
        debugOwnerState("post-mark", context, commandBuffer, ownerRef);
    }

    private static void debug(String message)
    {
        if (DEBUG)
        {
            System.out.println(LOG_PREFIX + message);
        }
    }

    /**
     * Collects owner components, the context's held item and slot, and the inventory's hand item
     * and hotbar slot into one debug line. It runs before the spawn and after marking, and its
     * lookups happen even when DEBUG is false.
     */
    private static void debugOwnerState(String phase,
                                        InteractionContext context,
                                        CommandBuffer<EntityStore> commandBuffer,
                                        Ref<EntityStore> ownerRef)
    {
        Player player = commandBuffer.getComponent(ownerRef, Player.getComponentType());
        String ownerEntityType = player == null ? "null" : player.getClass().getSimpleName();
        boolean hasIntangible = commandBuffer.getComponent(ownerRef, Intangible.getComponentType()) != null;
        ItemStack contextHeld = context.getHeldItem();
        ItemStack inventoryHand = MjolnirInventoryCompat.getItemInHand(commandBuffer, ownerRef);
        String activeHotbar = String.valueOf(MjolnirInventoryCompat.getActiveHotbarSlot(commandBuffer, ownerRef));

        debug("OwnerState | phase=" + phase
                + " | ownerRef=" + ownerRef
                + " | ownerEntityType=" + ownerEntityType
                + " | hasPlayerComp=" + (player != null)
                + " | ownerHasIntangible=" + hasIntangible
                + " | heldSection=" + context.getHeldItemSectionId()
                + " | heldSlot=" + context.getHeldItemSlot()
                + " | contextHeld=" + stackToString(contextHeld)
                + " | inventoryHand=" + stackToString(inventoryHand)
                + " | activeHotbar=" + activeHotbar);
    }

    /**
     * Formats a stack as item ID, quantity and durability, or "null" for a missing stack.
     */
    private static String stackToString(ItemStack stack)
    {
        if (stack == null)
        {
            return "null";
        }

        return stack.getItemId()
                + " x" + stack.getQuantity()
                + " dur=" + stack.getDurability();
    }
}
