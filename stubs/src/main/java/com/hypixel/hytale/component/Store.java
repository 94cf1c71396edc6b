package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Stand-in for the game server's entity component store: the components of each entity, by ref,
 * and the store's resources.
 */
public class Store<ECS_TYPE> implements ComponentAccessor<ECS_TYPE> {
    private final ECS_TYPE externalData;
    private final Map<Ref<ECS_TYPE>, Map<ComponentType<ECS_TYPE, ?>, Object>> entities = new LinkedHashMap<>();
    private final Map<ResourceType<ECS_TYPE, ?>, Object> resources = new HashMap<>();
    private int nextIndex;

    public Store(ECS_TYPE externalData) {
        this.externalData = externalData;
    }

    @Override
    public ECS_TYPE getExternalData() {
        return externalData;
    }

    @Override
    public synchronized <T> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Object> components = ref == null ? null : entities.get(ref);
        return components == null ? null : find(components, type);
    }

    /**
     * The component stored under the type, or else one that is an instance of the type's class
     * (a lookup by a super class such as LivingEntity).
     */
    static <ECS_TYPE, T> T find(Map<ComponentType<ECS_TYPE, ?>, Object> components, ComponentType<ECS_TYPE, T> type) {
        Object component = components.get(type);
        if (component == null) {
            for (Object candidate : components.values()) {
                if (type.getTypeClass().isInstance(candidate)) {
                    component = candidate;
                    break;
                }
            }
        }
        return type.getTypeClass().cast(component);
    }

    public synchronized <T> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        Map<ComponentType<ECS_TYPE, ?>, Object> components = entities.get(ref);
        if (components != null) {
            components.put(type, component);
        }
    }

    public <T> void addComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        putComponent(ref, type, component);
    }

    public synchronized <T> T ensureAndGetComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        T component = getComponent(ref, type);
        if (component == null && entities.containsKey(ref)) {
            component = create(type);
            putComponent(ref, type, component);
        }
        return component;
    }

    /**
     * A new component of the type, made by its no-argument constructor.
     */
    static <ECS_TYPE, T> T create(ComponentType<ECS_TYPE, T> type) {
        try {
            Constructor<T> constructor = type.getTypeClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type, e);
        }
    }

    public synchronized <T> boolean tryRemoveComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Object> components = entities.get(ref);
        return components != null && components.remove(type) != null;
    }

    public synchronized Ref<ECS_TYPE> addEntity(Holder<ECS_TYPE> holder, AddReason reason) {
        Ref<ECS_TYPE> ref = new Ref<>(this, nextIndex++);
        entities.put(ref, new LinkedHashMap<>(holder.components));
        return ref;
    }

    public synchronized void removeEntity(Ref<ECS_TYPE> ref, RemoveReason reason) {
        if (ref != null && entities.remove(ref) != null) {
            ref.invalidate();
        }
    }

    /**
     * A live view of the entity's components, or null once it is removed.
     */
    public synchronized Holder<ECS_TYPE> getHolder(Ref<ECS_TYPE> ref) {
        Map<ComponentType<ECS_TYPE, ?>, Object> components = entities.get(ref);
        return components == null ? null : new Holder<>(components);
    }

    public synchronized Archetype<ECS_TYPE> getArchetype(Ref<ECS_TYPE> ref) {
        Map<ComponentType<ECS_TYPE, ?>, Object> components = entities.get(ref);
        return components == null ? null : new Archetype<>(Map.copyOf(components).keySet());
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getResource(ResourceType<ECS_TYPE, T> type) {
        return (T) resources.computeIfAbsent(type, key -> type.create(this));
    }

    public synchronized List<Ref<ECS_TYPE>> getEntities() {
        return new ArrayList<>(entities.keySet());
    }

    public void forEachChunk(BiConsumer<ArchetypeChunk<ECS_TYPE>, CommandBuffer<ECS_TYPE>> consumer) {
        forEachChunk(Query.any(), consumer);
    }

    /**
     * One chunk holding every entity that matches, taken before the consumer runs.
     */
    public void forEachChunk(Query<ECS_TYPE> query, BiConsumer<ArchetypeChunk<ECS_TYPE>, CommandBuffer<ECS_TYPE>> consumer) {
        // All matches go into one chunk, so the consumer runs at most once, whereas the game
        // server's store hands over one chunk per archetype.
        List<Ref<ECS_TYPE>> matching = new ArrayList<>();
        for (Ref<ECS_TYPE> ref : getEntities()) {
            Archetype<ECS_TYPE> archetype = getArchetype(ref);
            if (archetype != null && query.test(archetype)) {
                matching.add(ref);
            }
        }
        if (!matching.isEmpty()) {
            consumer.accept(new ArchetypeChunk<>(matching), new CommandBuffer<>(this));
        }
    }
}
