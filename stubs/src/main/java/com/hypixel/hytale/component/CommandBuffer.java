/*
 * Each call goes straight to the store, so a read later in the same system already sees the
 * change, unlike the game server, whose buffer holds changes until it is applied.
 */
package com.hypixel.hytale.component;

/**
 * Stand-in for the game server's command buffer: the changes a system or interaction makes to a
 * store. Here each change is applied to the store as it is made.
 */
public class CommandBuffer<ECS_TYPE> implements ComponentAccessor<ECS_TYPE> {
    private final Store<ECS_TYPE> store;

    public CommandBuffer(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public Store<ECS_TYPE> getStore() {
        return store;
    }

    @Override
    public ECS_TYPE getExternalData() {
        return store.getExternalData();
    }

    @Override
    public <T> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        return store.getComponent(ref, type);
    }

    public Archetype<ECS_TYPE> getArchetype(Ref<ECS_TYPE> ref) {
        return store.getArchetype(ref);
    }

    public <T> T getResource(ResourceType<ECS_TYPE, T> type) {
        return store.getResource(type);
    }

    public <T> void addComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        store.addComponent(ref, type, component);
    }

    public <T> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        store.putComponent(ref, type, component);
    }

    public <T> T ensureAndGetComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        return store.ensureAndGetComponent(ref, type);
    }

    public <T> boolean tryRemoveComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        return store.tryRemoveComponent(ref, type);
    }

    public Ref<ECS_TYPE> addEntity(Holder<ECS_TYPE> holder, AddReason reason) {
        return store.addEntity(holder, reason);
    }

}
