package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionSyncData;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.meta.MetaStore;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game server's context of a running interaction: who runs it, for whom, on
 * what, with which held item, in which chain. It keeps a record of the roots it ran, shared with
 * its duplicates; a context made for a chain that a plugin starts also hands its record to the
 * world. The target entity, when put in the meta store under Interaction.TARGET_ENTITY, is that
 * one.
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
    private final List<String> records;
    private final MetaStore metaStore = new MetaStore();
    private InteractionChain chain;
    private boolean recordToWorld;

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
        this.records = new ArrayList<>();
        this.chain = new InteractionChain(-1, type, null);
    }

    private InteractionContext(InteractionContext other) {
        this.type = other.type;
        this.entity = other.entity;
        this.owningEntity = other.owningEntity;
        this.targetEntity = other.targetEntity;
        this.targetBlock = other.targetBlock;
        this.commandBuffer = other.commandBuffer;
        this.heldItemContainer = other.heldItemContainer;
        this.heldItemSlot = other.heldItemSlot;
        this.records = other.records;
        this.chain = other.chain;
        this.recordToWorld = other.recordToWorld;
        this.metaStore.copyFrom(other.metaStore);
    }

    /**
     * A context for a chain that the entity starts itself, with the item in its hotbar's active
     * slot.
     */
    public static InteractionContext forInteraction(InteractionManager interactionManager, Ref<EntityStore> ref, InteractionType type,
                                                    CommandBuffer<EntityStore> commandBuffer) {
        InventoryComponent.Hotbar hotbar = commandBuffer.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        InteractionContext context = new InteractionContext(type, ref, ref, null, null, commandBuffer,
                hotbar == null ? null : hotbar.getInventory(), hotbar == null ? 0 : hotbar.getActiveSlot());
        context.chain = null;
        context.recordToWorld = true;
        return context;
    }

    /**
     * A copy of this context with its own meta store (a copy of this one's).
     */
    public InteractionContext duplicate() {
        return new InteractionContext(this);
    }

    public InteractionChain getChain() {
        return chain;
    }

    public MetaStore getMetaStore() {
        return metaStore;
    }

    /**
     * The running entity's interaction manager, made when it has none.
     */
    public InteractionManager getInteractionManager() {
        return commandBuffer.ensureAndGetComponent(entity, InteractionModule.get().getInteractionManagerComponent());
    }

    /**
     * Runs the root in the given context as a chain of its own, beside this one.
     */
    public void fork(InteractionType forkType, InteractionContext context, RootInteraction rootInteraction, boolean predicted) {
        context.runChain(new InteractionChain(-1, forkType, rootInteraction), rootInteraction);
    }

    public void fork(InteractionContext context, RootInteraction rootInteraction, boolean predicted) {
        fork(type, context, rootInteraction, predicted);
    }

    /**
     * Runs the root with this context in the chain.
     */
    public void runChain(InteractionChain runningChain, RootInteraction rootInteraction) {
        InteractionChain previous = chain;
        chain = runningChain;
        try {
            execute(rootInteraction);
        } finally {
            chain = previous;
        }
    }

    /**
     * The inventory section of the held item: -1, the hotbar, when there is one.
     */
    public int getHeldItemSectionId() {
        return heldItemContainer == null ? Integer.MIN_VALUE : -1;
    }

    public short getHeldItemSlot() {
        return heldItemSlot;
    }

    public Ref<EntityStore> getEntity() {
        return entity;
    }

    public Ref<EntityStore> getOwningEntity() {
        return owningEntity;
    }

    public Ref<EntityStore> getTargetEntity() {
        Ref<EntityStore> metaTarget = metaStore.getMetaObject(Interaction.TARGET_ENTITY);
        return metaTarget != null ? metaTarget : targetEntity;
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
        if (recordToWorld) {
            commandBuffer.getExternalData().getWorld().record(text);
        }
    }

    public List<String> getRecords() {
        return records;
    }
}
