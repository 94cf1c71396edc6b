package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionSyncData;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game server's context of a running interaction: who runs it, for whom, on
 * what, with which held item. It keeps a record of the roots it ran.
 */
public class InteractionContext {
    private final InteractionType type;
    private final Ref<EntityStore> entity;
    private final Ref<EntityStore> owningEntity;
    private final Ref<EntityStore> targetEntity;
    private final BlockPosition targetBlock;
    private final CommandBuffer<EntityStore> commandBuffer;
    private final ItemContainer heldItemContainer;
    private final short heldItemSlot;
    private final InteractionSyncData state = new InteractionSyncData();
    private final InteractionSyncData clientState = new InteractionSyncData();
    private final InteractionSyncData serverState = new InteractionSyncData();
    private final CooldownHandler cooldownHandler = new CooldownHandler();
    private final List<String> records = new ArrayList<>();

    public InteractionContext(InteractionType type, Ref<EntityStore> entity, Ref<EntityStore> owningEntity, Ref<EntityStore> targetEntity,
                              BlockPosition targetBlock, CommandBuffer<EntityStore> commandBuffer, ItemContainer heldItemContainer,
                              short heldItemSlot) {
        this.type = type;
        this.entity = entity;
        this.owningEntity = owningEntity;
        this.targetEntity = targetEntity;
        this.targetBlock = targetBlock;
        this.commandBuffer = commandBuffer;
        this.heldItemContainer = heldItemContainer;
        this.heldItemSlot = heldItemSlot;
    }

    public Ref<EntityStore> getEntity() {
        return entity;
    }

    public Ref<EntityStore> getOwningEntity() {
        return owningEntity;
    }

    public Ref<EntityStore> getTargetEntity() {
        return targetEntity;
    }

    public BlockPosition getTargetBlock() {
        return targetBlock;
    }

    public CommandBuffer<EntityStore> getCommandBuffer() {
        return commandBuffer;
    }

    public ItemContainer getHeldItemContainer() {
        return heldItemContainer;
    }

    public ItemStack getHeldItem() {
        return heldItemContainer == null ? null : heldItemContainer.getItemStack(heldItemSlot);
    }

    public InteractionSyncData getState() {
        return state;
    }

    public InteractionSyncData getClientState() {
        return clientState;
    }

    public InteractionSyncData getServerState() {
        return serverState;
    }

    /**
     * Records the root, then runs the interactions it lists.
     */
    public void execute(RootInteraction rootInteraction) {
        record("root " + rootInteraction.getId());
        for (String interactionId : rootInteraction.getInteractionIds()) {
            Interaction interaction = Interaction.getAssetMap().getAsset(interactionId);
            if (interaction != null) {
                interaction.run(type, this, cooldownHandler);
            }
        }
    }

    public void record(String text) {
        records.add(text);
    }

    public List<String> getRecords() {
        return records;
    }
}
