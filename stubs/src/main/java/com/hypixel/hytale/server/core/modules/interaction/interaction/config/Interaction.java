package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.meta.MetaKey;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's interaction. CODEC holds the registered types; an interaction
 * asset names its type under "Type". A type the stand-in does not know stays as its JSON and
 * only records that it ran. TARGET_ENTITY is the meta key under which a context carries the
 * entity the chain acts on.
 */
public abstract class Interaction {
    public static final CodecMapCodec<Interaction> CODEC = new CodecMapCodec<>();
    public static final MetaKey<Ref<EntityStore>> TARGET_ENTITY = new MetaKey<>("TargetEntity");
    private static final AssetStore<String, Interaction, IndexedLookupTableAssetMap<String, Interaction>> ASSET_STORE =
            new AssetStore<>(Interaction.class, new IndexedLookupTableAssetMap<>(), Interaction::decode, Interaction::getId);

    protected String id;

    private static Interaction decode(String id, JsonObject json) {
        Interaction interaction = CODEC.decode(json);
        if (interaction == null) {
            interaction = new Unknown(json.has("Type") ? json.get("Type").getAsString() : "?");
        }
        interaction.id = id;
        return interaction;
    }

    public static AssetStore<String, Interaction, IndexedLookupTableAssetMap<String, Interaction>> getAssetStore() {
        return ASSET_STORE;
    }

    public static IndexedLookupTableAssetMap<String, Interaction> getAssetMap() {
        return ASSET_STORE.getAssetMap();
    }

    public String getId() {
        return id;
    }

    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Client;
    }

    /**
     * Runs the interaction once for the context, as the server does when its chain reaches it.
     */
    public abstract void run(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler);

    private static final class Unknown extends Interaction {
        private final String type;

        Unknown(String type) {
            this.type = type;
        }

        @Override
        public void run(InteractionType interactionType, InteractionContext context, CooldownHandler cooldownHandler) {
            context.record("ran " + id + " (type " + type + ", not run by the stand-in)");
        }
    }
}
