/*
 * Gates an interaction on the entity's current stat values, read on the server. The Costs map
 * arrives through the codec. firstRun looks up the entity's EntityStatMap through StarkyChangeStat
 * and turns each stat name into an asset index. It then compares the current value with the cost.
 * The first shortfall marks the context failed and ends the scan.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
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

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Fails the interaction unless the entity has at least the amount under Costs of each stat (stat
 * name to amount). Nothing is spent. The damage generator gives this type to every stamina
 * StatsCondition of the Mjolnir items. Unknown stat names are not checked.
 */
public class StarkyStatsCondition extends SimpleInstantInteraction {

    /**
     * Costs is inherited, so a child asset without its own map uses the parent's; the map is read
     * with the same stat-amount codec that StarkyChangeStat uses.
     */
    @Nonnull
    public static final BuilderCodec<StarkyStatsCondition> CODEC = BuilderCodec.builder(
            StarkyStatsCondition.class,
            StarkyStatsCondition::new,
            SimpleInstantInteraction.CODEC
    )
            .appendInherited(
                    new KeyedCodec<>("Costs", StarkyChangeStat.STAT_AMOUNTS_CODEC),
                    (interaction, value) -> interaction.costs = value,
                    interaction -> interaction.costs,
                    (interaction, parent) -> interaction.costs = parent.costs)
            .add()
            .documentation("Fails unless the entity has at least the Costs of each stat.")
            .build();

    /**
     * Stat name to the minimum amount needed; null or empty means there is nothing to check.
     */
    private Map<String, Float> costs;

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        // With no costs the condition passes at once and never touches the command buffer or the
        // stat map.
        if (this.costs == null || this.costs.isEmpty()) {
            return;
        }

        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        // A missing command buffer and a missing stat map both leave statMap null, and that fails
        // the check, since no stat can be compared.
        EntityStatMap statMap = commandBuffer == null ? null : StarkyChangeStat.resolveStatMap(commandBuffer, context);
        if (statMap == null) {
            markFailed(context);
            return;
        }

        for (Map.Entry<String, Float> cost : this.costs.entrySet()) {
            // An unknown name maps to -1 here and its entry is passed over, as is a stat the map
            // holds no value for, or an entry with a null amount.
            int statIndex = EntityStatType.getAssetMap().getIndexOrDefault(cost.getKey(), -1);
            EntityStatValue value = statIndex < 0 ? null : statMap.get(statIndex);
            // The comparison is strict: with a cost of 20, a value of 19.5 fails and a value of
            // exactly 20 passes. The value is only compared, never reduced.
            if (value != null && cost.getValue() != null && value.get() < cost.getValue()) {
                markFailed(context);
                return;
            }
        }
    }

    /**
     * Left empty: only the server decides.
     */
    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
    }

    private void markFailed(@Nonnull InteractionContext context) {
        // Fails the context, client and server states that exist, leaving null ones alone.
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
