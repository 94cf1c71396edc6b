/*
 * Spawns a projectile, using the ProjectileConfig asset named by the "Config" field, at the acting
 * entity's look position and direction. It then registers the projectile with
 * MjolnirThrowHomingService. firstRun stops silently at the first missing prerequisite: command
 * buffer, valid owner ref, config asset, owner UUIDComponent, or a spawned ref. Registration
 * happens only after a spawn succeeds. Diagnostic output goes through debug, which prints only
 * when DEBUG is true.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.MjolnirInventoryCompat;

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
 * Launches a configured projectile from the owner's look and registers it with the homing service.
 */
public class MjolnirThrowHomingLaunchConfigProjectile extends SimpleInstantInteraction
{
    /**
     * With this constant false, debug prints nothing. However, debugOwnerState still performs its
     * component and inventory lookups before calling debug.
     */
    private static final boolean DEBUG = false;
    private static final String LOG_PREFIX = "[MjolnirHomingDebug] ";

    @Nonnull
    public static final BuilderCodec<MjolnirThrowHomingLaunchConfigProjectile> CODEC;

    static
    {
        // Reads the "Config" string into config. When a child asset leaves it unset, it inherits
        // the parent's value. The late validator from ProjectileConfig's validator cache checks
        // the value against ProjectileConfig assets.
        CODEC = BuilderCodec.builder(
                        MjolnirThrowHomingLaunchConfigProjectile.class,
                        MjolnirThrowHomingLaunchConfigProjectile::new,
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
     * Asset ID of the ProjectileConfig to spawn, filled in by CODEC.
     */
    protected String config;

    @Nullable
    private ProjectileConfig getConfig()
    {
        // Returns null when no ProjectileConfig asset has this ID, and firstRun then aborts.
        return ProjectileConfig.getAssetMap().getAsset(this.config);
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type,
                            @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler)
    {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        // The acting entity is treated as the owner. It supplies the UUID, the look transform and
        // the spawn owner.
        Ref<EntityStore> ownerRef = context.getEntity();

        if (commandBuffer == null || ownerRef == null || !ownerRef.isValid())
        {
            debug("LaunchConfig aborted: missing command buffer or invalid owner ref.");
            return;
        }

        ProjectileConfig projectileConfig = this.getConfig();

        if (projectileConfig == null)
        {
            debug("LaunchConfig aborted: config not found -> " + this.config);
            return;
        }

        // The owner's UUID is required because it is passed to markProjectile. An owner without a
        // UUIDComponent launches nothing.
        UUIDComponent uuidComponent = commandBuffer.getComponent(ownerRef, UUIDComponent.getComponentType());

        if (uuidComponent == null)
        {
            debug("LaunchConfig aborted: UUIDComponent missing.");
            return;
        }

        UUID ownerUuid = uuidComponent.getUuid();

        debugOwnerState("pre-spawn", context, commandBuffer, ownerRef);

        // The look transform provides both the spawn origin and the launch heading.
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

        // A null result means nothing was spawned, so there is nothing to register with the homing
        // service.
        if (projectileRef == null)
        {
            debug("LaunchConfig aborted: spawnProjectile returned null.");
            return;
        }

        debug("LaunchConfig spawned | config=" + this.config
                + " | projectileRef=" + projectileRef
                + " | validNow=" + projectileRef.isValid());

        // Registration needs the ref returned by spawnProjectile, so it must come after the spawn.
        MjolnirThrowHomingService.markProjectile(ownerUuid, ownerRef, projectileRef);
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
     * Gathers the owner's Player and Intangible components, the context's held item and slot, and
     * the inventory's hand item and hotbar slot into one debug line. It is called before the spawn
     * and after marking, so the two states can be compared.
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
