package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's movement states of an entity: what it is doing right now.
 */
public class MovementStates {
    public boolean idle;
    public boolean onGround;
    public boolean falling;
    public boolean jumping;
    public boolean flying;
    public boolean gliding;
    public boolean swimming;
    public boolean sprinting;
    public boolean crouching;
}
