package com.hypixel.hytale.protocol;

import org.joml.Vector3f;

/**
 * Stand-in for the game server's synced state of an interaction: its state, the block it hit
 * (position and face), where a ray hit and the normal there, and where the attacker stood.
 */
public class InteractionSyncData {
    public InteractionState state = InteractionState.NotFinished;
    public BlockPosition blockPosition;
    public BlockFace blockFace;
    public Position raycastHit;
    public Vector3f raycastNormal;
    public Position attackerPos;
}
