package com.hypixel.hytale.component;

/**
 * Stand-in for the game server's component accessor: what the store and its command buffer share.
 */
public interface ComponentAccessor<ECS_TYPE> {
    <T> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type);

    ECS_TYPE getExternalData();
}
