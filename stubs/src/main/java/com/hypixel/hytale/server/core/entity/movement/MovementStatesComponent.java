package com.hypixel.hytale.server.core.entity.movement;

import com.hypixel.hytale.protocol.MovementStates;

/**
 * Stand-in for the game server's movement states of an entity. An entity starts standing on the
 * ground.
 */
public class MovementStatesComponent {
    private final MovementStates movementStates = new MovementStates();

    public MovementStatesComponent() {
        movementStates.onGround = true;
    }

    public MovementStates getMovementStates() {
        return movementStates;
    }
}
