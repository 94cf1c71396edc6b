package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game server's packet hooks: every inbound packet passes each registered
 * filter, and one that returns true drops the packet.
 */
public final class PacketAdapters {
    private static final List<PlayerPacketFilter> INBOUND = new CopyOnWriteArrayList<>();

    private PacketAdapters() {
    }

    public interface PlayerPacketFilter {
        boolean test(PlayerRef player, Packet packet);
    }

    public static void registerInbound(PlayerPacketFilter filter) {
        INBOUND.add(filter);
    }

    /**
     * True when a filter dropped the packet.
     */
    public static boolean filterInbound(PlayerRef player, Packet packet) {
        for (PlayerPacketFilter filter : INBOUND) {
            if (filter.test(player, packet)) {
                return true;
            }
        }
        return false;
    }
}
