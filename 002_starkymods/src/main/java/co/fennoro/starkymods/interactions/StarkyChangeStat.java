package co.fennoro.starkymods.interactions;

import com.google.gson.JsonElement;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Changes the entity's stats by the amounts under StatModifiers (stat name to amount, negative to
 * spend). The damage generator gives this type to every stamina ChangeStat of the Mjolnir items.
 * When a negative amount is more than the entity has of that stat, nothing changes and the
 * interaction is marked failed; StarkyChangeStatNoFail applies the change anyway.
 */
public class StarkyChangeStat extends SimpleInstantInteraction {

    /**
     * Reads a JSON object of stat name to amount, in the order written. Entries that are not
     * numbers are skipped.
     */
    static final Codec<Map<String, Float>> STAT_AMOUNTS_CODEC = StarkyChangeStat::decodeStatAmounts;

    @Nonnull
    public static final BuilderCodec<StarkyChangeStat> CODEC = BuilderCodec.builder(
            StarkyChangeStat.class,
            StarkyChangeStat::new,
            SimpleInstantInteraction.CODEC
    )
            .appendInherited(
                    new KeyedCodec<>("StatModifiers", STAT_AMOUNTS_CODEC),
                    (interaction, value) -> interaction.statModifiers = value,
                    interaction -> interaction.statModifiers,
                    (interaction, parent) -> interaction.statModifiers = parent.statModifiers)
            .add()
            .documentation("Changes the entity's stats by StatModifiers; fails without changing anything when a cost is more than the entity has.")
            .build();

    protected Map<String, Float> statModifiers;

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null || this.statModifiers == null || this.statModifiers.isEmpty()) {
            return;
        }

        EntityStatMap statMap = resolveStatMap(commandBuffer, context);
        if (statMap == null) {
            return;
        }

        if (failsOnShortfall() && !canAfford(statMap)) {
            markFailed(context);
            return;
        }

        // Unknown stat names are skipped; the stat map keeps each value within its bounds.
        for (Map.Entry<String, Float> modifier : this.statModifiers.entrySet()) {
            int statIndex = EntityStatType.getAssetMap().getIndexOrDefault(modifier.getKey(), -1);
            if (statIndex >= 0 && modifier.getValue() != null) {
                statMap.addStatValue(statIndex, modifier.getValue());
            }
        }
    }

    /**
     * Left empty: only the server changes stats.
     */
    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
    }

    /**
     * Whether a cost the entity cannot pay fails the interaction. StarkyChangeStatNoFail answers
     * false.
     */
    protected boolean failsOnShortfall() {
        return true;
    }

    /**
     * True unless a negative amount is more than the entity's current value of that stat. Unknown
     * or absent stats cost nothing.
     */
    private boolean canAfford(@Nonnull EntityStatMap statMap) {
        for (Map.Entry<String, Float> modifier : this.statModifiers.entrySet()) {
            Float amount = modifier.getValue();
            if (amount == null || amount >= 0.0F) {
                continue;
            }
            int statIndex = EntityStatType.getAssetMap().getIndexOrDefault(modifier.getKey(), -1);
            EntityStatValue value = statIndex < 0 ? null : statMap.get(statIndex);
            if (value != null && value.get() < -amount) {
                return false;
            }
        }
        return true;
    }

    /**
     * The acting entity's stats, else the owning entity's.
     */
    static EntityStatMap resolveStatMap(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context) {
        EntityStatMap statMap = getStatMap(commandBuffer, context.getEntity());
        return statMap != null ? statMap : getStatMap(commandBuffer, context.getOwningEntity());
    }

    private static EntityStatMap getStatMap(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return null;
        }
        return commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
    }

    private static Map<String, Float> decodeStatAmounts(JsonElement json) {
        Map<String, Float> amounts = new LinkedHashMap<>();
        if (json == null || !json.isJsonObject()) {
            return amounts;
        }
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            JsonElement amount = entry.getValue();
            if (amount != null && amount.isJsonPrimitive() && amount.getAsJsonPrimitive().isNumber()) {
                amounts.put(entry.getKey(), amount.getAsFloat());
            }
        }
        return amounts;
    }

    private void markFailed(@Nonnull InteractionContext context) {
        if (context.getState() != null) {
            context.getState().state = InteractionState.Failed;
        }
        if (context.getClientState() != null) {
            context.getClientState().state = InteractionState.Failed;
        }
        if (context.getServerState() != null) {
            context.getServerState().state = InteractionState.Failed;
        }
    }
}
