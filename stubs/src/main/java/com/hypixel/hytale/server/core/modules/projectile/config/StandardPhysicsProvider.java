package com.hypixel.hytale.server.core.modules.projectile.config;

import org.joml.Vector3d;

import java.util.UUID;

/**
 * Stand-in for the game server's physics state of a projectile: who fired it, its velocity, the
 * normal of the surface it last touched, whether it rests on the ground, slides, bounced or moved
 * inside a block, and the callbacks run when it hits something or bounces.
 */
public class StandardPhysicsProvider {
    public enum STATE {
        ACTIVE,
        RESTING,
        INACTIVE
    }

    private final UUID creatorUuid;
    private final Vector3d velocity = new Vector3d();
    private Vector3d contactNormal;
    private STATE state = STATE.ACTIVE;
    private boolean onGround;
    private boolean sliding;
    private boolean bounced;
    private boolean movedInsideSolid;
    private int velocityExtremaCount;
    private ImpactConsumer impactConsumer;
    private BounceConsumer bounceConsumer;

    public StandardPhysicsProvider(UUID creatorUuid) {
        this.creatorUuid = creatorUuid;
    }

    public UUID getCreatorUuid() {
        return creatorUuid;
    }

    public Vector3d getVelocity() {
        return velocity;
    }

    public Vector3d getContactNormal() {
        return contactNormal;
    }

    /**
     * The normal of the block face the projectile came to rest against.
     */
    public void setContactNormal(Vector3d contactNormal) {
        this.contactNormal = contactNormal;
    }

    public void setState(STATE state) {
        this.state = state;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public void setSliding(boolean sliding) {
        this.sliding = sliding;
    }

    public void setBounced(boolean bounced) {
        this.bounced = bounced;
    }

    public void setMovedInsideSolid(boolean movedInsideSolid) {
        this.movedInsideSolid = movedInsideSolid;
    }

    public void setVelocityExtremaCount(int velocityExtremaCount) {
        this.velocityExtremaCount = velocityExtremaCount;
    }

}
