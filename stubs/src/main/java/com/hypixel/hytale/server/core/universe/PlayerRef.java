package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the game server's player reference: the connected player, its entity and its
 * connection. Messages and packets sent to it are kept for the host to print.
 */
public class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> COMPONENT_TYPE = new ComponentType<>(PlayerRef.class);

    private final UUID uuid;
    private final String username;
    private final List<String> inbox = new ArrayList<>();
    private final PacketHandler packetHandler = new PacketHandler(this::deliver);
    private volatile Ref<EntityStore> reference;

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
        return reference == null ? null : reference.getStore().getHolder(reference);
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
