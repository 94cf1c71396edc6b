package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the game server's player reference: the connected player, its entity and its
 * connection. Messages and packets sent to it are kept for the host to print. While the player
 * moves between worlds it is out of any store: its components wait in its holder, and its last
 * world and transform are kept.
 */
public class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> COMPONENT_TYPE = new ComponentType<>(PlayerRef.class);

    private final UUID uuid;
    private final String username;
    private final List<String> inbox = new ArrayList<>();
    private final PacketHandler packetHandler = new PacketHandler(this::deliver);
    private volatile Ref<EntityStore> reference;
    private volatile Holder<EntityStore> removedHolder;
    private volatile UUID worldUuid;
    private volatile Transform transform;
    private volatile Rotation3f headRotation;

    public PlayerRef(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return COMPONENT_TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public void setReference(Ref<EntityStore> reference) {
        this.reference = reference;
    }

    public boolean isValid() {
        return reference != null && reference.isValid();
    }

    public Holder<EntityStore> getHolder() {
        return reference == null ? removedHolder : reference.getStore().getHolder(reference);
    }

    /**
     * Takes the player's entity out of its store; its components stay in the holder until a
     * world adds the player again.
     */
    public synchronized void removeFromStore() {
        Ref<EntityStore> ref = reference;
        if (ref == null) {
            return;
        }
        transform = getTransform();
        worldUuid = getWorldUuid();
        removedHolder = ref.getStore().getHolder(ref);
        ref.getStore().removeEntity(ref, RemoveReason.UNLOAD);
        reference = null;
    }

    /**
     * The holder kept by removeFromStore, which is given up to the caller.
     */
    public synchronized Holder<EntityStore> takeRemovedHolder() {
        Holder<EntityStore> holder = removedHolder;
        removedHolder = null;
        return holder;
    }

    /**
     * The world the player is in, or was last in.
     */
    public UUID getWorldUuid() {
        Ref<EntityStore> ref = reference;
        if (ref != null && ref.isValid()) {
            return ref.getStore().getExternalData().getWorld().getWorldConfig().getUuid();
        }
        return worldUuid;
    }

    /**
     * The player's position and body rotation, read from its entity while it is in a store.
     */
    public Transform getTransform() {
        Ref<EntityStore> ref = reference;
        TransformComponent component = ref == null ? null : ref.getStore().getComponent(ref, TransformComponent.getComponentType());
        if (component != null) {
            return new Transform(component.getPosition(), component.getRotation());
        }
        return transform;
    }

    /**
     * Where the player looks; the body rotation unless a head rotation was set.
     */
    public Rotation3f getHeadRotation() {
        if (headRotation != null) {
            return headRotation;
        }
        Transform current = getTransform();
        return current == null ? null : current.getRotation();
    }

    /**
     * Sets the world, transform and head rotation the player is at, and its entity's transform
     * while it is in a store.
     */
    public void updatePosition(World world, Transform transform, Rotation3f headRotation) {
        this.worldUuid = world.getWorldConfig().getUuid();
        this.transform = transform == null ? null : transform.clone();
        this.headRotation = headRotation;
        Ref<EntityStore> ref = reference;
        TransformComponent component = ref == null || transform == null ? null : ref.getStore().getComponent(ref, TransformComponent.getComponentType());
        if (component != null) {
            component.setPosition(transform.getPosition());
            component.setRotation(transform.getRotation());
        }
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    public void sendMessage(Message message) {
        deliver(message.getRawText());
    }

    private synchronized void deliver(String text) {
        inbox.add(text);
    }

    /**
     * What was sent to the player since the last call.
     */
    public synchronized List<String> takeInbox() {
        List<String> taken = new ArrayList<>(inbox);
        inbox.clear();
        return taken;
    }
}
