/*
 * Gates an interaction chain on the Mjolnir config before its inherited `next` step runs, all on
 * the server. firstRun maps `next` onto a fixed list of known ids, accepting a dotted prefix. With
 * IgnoreControls it only checks that id's enabled flag. Otherwise it asks ConfigManager for the
 * control target the id is remapped to. When the target differs, it launches that target's root
 * interaction, forked or inline, and marks the current chain Failed. Every refusal is signalled by
 * setting the context states to Failed; nothing is thrown.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.config.ConfigManager;
import co.fennoro.starkymods.config.MjolnirControls;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class MjolnirConfigCheck extends SimpleInstantInteraction {
    /**
     * IgnoreControls uses appendInherited, so an asset that omits it copies its parent's value;
     * with no parent value it keeps the field default of false.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirConfigCheck> CODEC = BuilderCodec
            .builder(
                    MjolnirConfigCheck.class,
                    MjolnirConfigCheck::new,
                    SimpleInstantInteraction.CODEC)
            .appendInherited(
                    new KeyedCodec<>("IgnoreControls", Codec.BOOLEAN),
                    (interaction, value) -> interaction.ignoreControls = value,
                    interaction -> interaction.ignoreControls,
                    (interaction, parent) -> interaction.ignoreControls = parent.ignoreControls)
            .add()
            .documentation("Checks mjolnirconfig.json before allowing the configured Next interaction to run. "
                    + "IgnoreControls: true skips the CONTROLS key remap (ability runes always cast their own ability) "
                    + "and only keeps the enabled check.")
            .build();

    private boolean ignoreControls = false;

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        // Server means the decision comes from the server-side firstRun; simulateFirstRun below is
        // empty, so there is no client-side prediction of this check.
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        // Null means `next` is blank or matches no known id; the step then returns without
        // failing, so an unrecognised next interaction passes through unchecked.
        String nextInteractionId = resolveConfiguredNextId();
        if (nextInteractionId == null) {
            return;
        }

        // This path skips the remap entirely: only the original id's enabled flag is tested, and
        // the chain continues into `next` when it is enabled.
        if (this.ignoreControls) {
            if (!ConfigManager.isConfigCheckedInteractionEnabled(nextInteractionId)) {
                markFailed(context);
            }
            return;
        }

        // A null target is treated as not runnable and fails the chain, just like a disabled one.
        String resolvedTargetId = ConfigManager.resolveConfiguredControlTarget(nextInteractionId);
        if (resolvedTargetId == null) {
            markFailed(context);
            return;
        }

        // The enabled flag is read for the remapped target, not the original id, so a disabled
        // original that is remapped to an enabled target still proceeds.
        if (!ConfigManager.isConfigCheckedInteractionEnabled(resolvedTargetId)) {
            markFailed(context);
            return;
        }

        // Equal ids mean no remap, so the chain simply continues into `next`. Otherwise the
        // target's root runs instead, and the original chain is failed only if that launch reports
        // true. It reports false when no root id or asset is found, and then the original `next`
        // still runs.
        if (!nextInteractionId.equals(resolvedTargetId)) {
            boolean consumeOriginalChain = executeConfiguredControlRoot(type, context, resolvedTargetId);
            if (consumeOriginalChain) {
                markFailed(context);
            }
        }
    }

    @Override
    protected void simulateFirstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        // no simulation
    }

    /**
     * Exact known ids are returned unchanged; anything else goes through the suffix match. A new
     * id added to this switch but not to the array in matchKnownSuffix is accepted only as an
     * exact match, not with a dotted prefix.
     */
    private String resolveConfiguredNextId() {
        if (this.next == null || this.next.isBlank()) {
            return null;
        }

        return switch (this.next) {
            case "Mjolnir_Guard_Wield_StaminaCondition",
                    "Mjolnir_Jump_Hit_OSC",
                    "Mjolnir_Downstrike_OSC",
                    "Mjolnir_PowerSwing",
                    "Root_Mjolnir_WhirlWind_Stun_Crouch",
                    "Mjolnir_Charging_Spin_Loop",
                    "MjolnirConfigCheck.Mjolnir_Charging_Spin_Loop",
                    "Mjolnir_Charging_Spin_Loop_ConfigTarget",
                    "Mjolnir_Primary_Launch_OSC",
                    "Root_Mjolnir_Throw_Aim_Homing_Alt",
                    "Mjolnir_Primary_Glider_Launch_OSC",
                    "Root_Mjolnir_Lightning_Ability3_Mana",
                    "Root_Mjolnir_LightningStrike_Ability3_Mana",
                    "Mjolnir_Signature_Groundslam_OSC",
                    "Root_Mjolnir_Bifrost_Teleport",
                    "Mjolnir_Overcharged_Ready_Guard",
                    "Mjolnir_Stand",
                    "Root_Mjolnir_Stand",
                    "MjolnirConfigCheck.Root_Mjolnir_Stand" -> this.next;
            default -> matchKnownSuffix(this.next);
        };
    }

    /**
     * Returns the canonical known id for an exact match or a dotted suffix, for example
     * "Pack.Mjolnir_PowerSwing" gives "Mjolnir_PowerSwing". It returns null when nothing matches.
     */
    private String matchKnownSuffix(@Nonnull String interactionId) {
        String[] knownIds = {
                "Mjolnir_Guard_Wield_StaminaCondition",
                "Mjolnir_Jump_Hit_OSC",
                "Mjolnir_Downstrike_OSC",
                "Mjolnir_PowerSwing",
                "Root_Mjolnir_WhirlWind_Stun_Crouch",
                "Mjolnir_Charging_Spin_Loop",
                "MjolnirConfigCheck.Mjolnir_Charging_Spin_Loop",
                "Mjolnir_Charging_Spin_Loop_ConfigTarget",
                "Mjolnir_Primary_Launch_OSC",
                "Root_Mjolnir_Throw_Aim_Homing_Alt",
                "Mjolnir_Primary_Glider_Launch_OSC",
                "Root_Mjolnir_Lightning_Ability3_Mana",
                "Root_Mjolnir_LightningStrike_Ability3_Mana",
                "Mjolnir_Signature_Groundslam_OSC",
                "Root_Mjolnir_Bifrost_Teleport",
                "Mjolnir_Overcharged_Ready_Guard",
                "Mjolnir_Stand",
                "Root_Mjolnir_Stand",
                "MjolnirConfigCheck.Root_Mjolnir_Stand"
        };

        for (String knownId : knownIds) {
            // The required "." keeps "Root_Mjolnir_Stand" from matching "Mjolnir_Stand". The first
            // hit in array order wins, so "X.MjolnirConfigCheck.Root_Mjolnir_Stand" resolves to
            // "Root_Mjolnir_Stand", not to the dotted entry listed after it.
            if (interactionId.equals(knownId) || interactionId.endsWith("." + knownId)) {
                return knownId;
            }
        }

        return null;
    }

    /**
     * Sets whichever of the three states exist to Failed; a null state is skipped rather than
     * dereferenced.
     */
    private void markFailed(@Nonnull InteractionContext context) {
        if (context.getState() != null) {
            context.getState().state = InteractionState.Failed;
        }
        if (context.getClientState() != null) {
            context.getClientState().state = InteractionState.Failed;
        }
        if (context.getServerState() != null) {
            context.getServerState().state = InteractionState.Failed;
        }
    }

    /**
     * Returns true whenever the root was launched, by fork or by inline execute. It returns false
     * only when no root id resolves or the asset map has no such root.
     */
    private boolean executeConfiguredControlRoot(
            @Nonnull InteractionType sourceType,
            @Nonnull InteractionContext context,
            @Nonnull String interactionId) {
        String rootInteractionId = getExecutionRootIdForConfiguredTarget(interactionId);
        if (rootInteractionId == null || rootInteractionId.isBlank()) {
            return false;
        }

        RootInteraction rootInteraction = RootInteraction.getAssetMap().getAsset(rootInteractionId);
        if (rootInteraction == null) {
            return false;
        }

        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        // The ref may belong to a non-player entity, because resolvePlayerRef falls back to any
        // valid ref; the check below only requires it to be valid.
        Ref<EntityStore> playerRef = resolvePlayerRef(commandBuffer, context);
        if (commandBuffer == null || playerRef == null || !playerRef.isValid()) {
            // Without a usable command buffer or entity, the root runs inline in the current
            // context instead of being forked.
            context.execute(rootInteraction);
            return true;
        }

        if (context.getChain() == null) {
            context.execute(rootInteraction);
            return true;
        }

        try {
            // The fork runs on a duplicated context under the source InteractionType. If the fork
            // throws, the root runs inline instead. An exception from that fallback execute is not
            // caught.
            context.fork(sourceType, context.duplicate(), rootInteraction, false);
            return true;
        } catch (Throwable ignored) {
            // fork failed; fall back to executing in the current chain
            context.execute(rootInteraction);
            return true;
        }

    }

    /**
     * Picks the root for a remapped target in priority order. A remap onto the Groundslam id gets
     * its dedicated crouch-condition root. Otherwise, a source whose control definition defaults
     * to "Ability 1" gets the Ability1 remapped root. Anything else asks ConfigManager. From
     * firstRun, the source always differs from the target, so the first two tests depend only on
     * the target id and the source's default binding.
     */
    private String getExecutionRootIdForConfiguredTarget(@Nonnull String targetInteractionId) {
        String sourceInteractionId = resolveConfiguredNextId();
        if (sourceInteractionId != null && !sourceInteractionId.equals(targetInteractionId)
                && "Mjolnir_Signature_Groundslam_OSC".equals(targetInteractionId)) {
            return "Root_Mjolnir_Control_Signature_Groundslam_Crouch_Condition";
        }

        if (sourceInteractionId != null && !sourceInteractionId.equals(targetInteractionId)) {
            MjolnirControls.ControlDefinition sourceDefinition = MjolnirControls.findDefinitionByInteractionId(sourceInteractionId);
            if (sourceDefinition != null && "Ability 1".equals(sourceDefinition.defaultBinding)) {
                return "Root_Mjolnir_Control_Ability1_Remapped";
            }
        }

        return ConfigManager.getControlExecutionRootId(targetInteractionId);
    }

    /**
     * Tries the context entity first, then the owning entity, taking whichever has a Player
     * component. Failing both, it returns the entity ref if valid, else the owning ref, which may
     * itself be null or invalid.
     */
    private Ref<EntityStore> resolvePlayerRef(CommandBuffer<EntityStore> commandBuffer, InteractionContext context) {
        Ref<EntityStore> entityRef = context.getEntity();
        if (isPlayerRef(commandBuffer, entityRef)) {
            return entityRef;
        }

        Ref<EntityStore> owningRef = context.getOwningEntity();
        if (isPlayerRef(commandBuffer, owningRef)) {
            return owningRef;
        }

        return entityRef != null && entityRef.isValid() ? entityRef : owningRef;
    }

    private boolean isPlayerRef(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        if (commandBuffer == null || ref == null || !ref.isValid()) {
            return false;
        }

        // A ref counts as a player when the command buffer finds a Player component on it.
        return commandBuffer.getComponent(ref, Player.getComponentType()) != null;
    }
}
