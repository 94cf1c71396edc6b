package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.util.UUID;

/**
 * Stand-in for the game server's dropped item entity component.
 */
public class ItemComponent {
    private static final ComponentType<EntityStore, ItemComponent> COMPONENT_TYPE = new ComponentType<>(ItemComponent.class);

    private final ItemStack itemStack;

    public ItemComponent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public static ComponentType<EntityStore, ItemComponent> getComponentType() {
        return COMPONENT_TYPE;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /**
     * The components of a dropped stack lying at the position; it is added with addEntity.
     */
    public static Holder<EntityStore> generateItemDrop(ComponentAccessor<EntityStore> accessor, ItemStack stack, Vector3d position,
                                                       Rotation3f rotation, float velocityX, float velocityY, float velocityZ) {
        // velocityX, velocityY and velocityZ are ignored in this stub, so the holder gets no
        // Velocity component.
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(COMPONENT_TYPE, new ItemComponent(stack));
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(position, rotation));
        holder.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        return holder;
    }
}
