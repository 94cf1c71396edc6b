package com.hypixel.hytale.server.core.modules.entity.tracker;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.ComponentUpdate;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game server's tracking of what each viewer (a player) is to be sent about the
 * entities it sees.
 */
public final class EntityTrackerSystems {
    private EntityTrackerSystems() {
    }

    /**
     * The updates a viewer is to be sent, by the entity they are about.
     */
    public static class EntityViewer {
        private static final ComponentType<EntityStore, EntityViewer> COMPONENT_TYPE = new ComponentType<>(EntityViewer.class);

        public final Map<Ref<EntityStore>, EntityUpdate> updates = new LinkedHashMap<>();

        public static ComponentType<EntityStore, EntityViewer> getComponentType() {
            return COMPONENT_TYPE;
        }

        public EntityUpdate getOrCreateUpdate(Ref<EntityStore> ref) {
            return updates.computeIfAbsent(ref, key -> new EntityUpdate());
        }
    }

    /**
     * The component updates queued about one entity, in order.
     */
    public static class EntityUpdate {
        private final List<ComponentUpdate> componentUpdates = new ArrayList<>();

        public void queueUpdate(ComponentUpdate update) {
            componentUpdates.add(update);
        }

        public ComponentUpdate[] toUpdatesArray() {
            return componentUpdates.toArray(new ComponentUpdate[0]);
        }
    }
}
