package com.hypixel.hytale.component;

/**
 * Stand-in for the game server's entity reference: valid until its entity is removed.
 */
public final class Ref<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final int index;
    private volatile boolean valid = true;

    Ref(Store<ECS_TYPE> store, int index) {
        this.store = store;
        this.index = index;
    }

    public Store<ECS_TYPE> getStore() {
        return store;
    }

    public boolean isValid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }

    @Override
    public String toString() {
        return "Ref{" + index + (valid ? "" : ", removed") + "}";
    }
}
