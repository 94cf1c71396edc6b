package com.hypixel.hytale.component.dependency;

/**
 * Stand-in for the game server's system dependency.
 */
public abstract class Dependency<ECS_TYPE> {
    private final Order order;

    protected Dependency(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }
}
