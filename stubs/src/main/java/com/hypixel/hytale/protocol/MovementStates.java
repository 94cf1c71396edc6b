package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's movement states of an entity: what it is doing right now.
 */
public class MovementStates {
    public boolean onGround;
    public boolean gliding;
    public boolean sprinting;
}
