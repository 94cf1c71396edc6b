/*
 * Lets an interaction branch on whether a named plugin is loaded, judged on the server.
 * PluginGroup and PluginName come from the asset through the codec and are kept in two fields.
 * firstRun builds a PluginIdentifier from them and asks the PluginManager. When that lookup finds
 * nothing, it marks the context failed.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.plugin.PluginManager;

import javax.annotation.Nonnull;

/**
 * Fails the interaction unless the plugin named by PluginGroup and PluginName is loaded, so assets
 * can branch on an installed companion. Without a name it only marks that this plugin is there
 * and passes.
 */
public class StarkyPluginPresentCondition extends SimpleInstantInteraction {

    /**
     * Both keys use appendInherited, so an asset whose parent sets PluginGroup or PluginName takes
     * the parent's value when it gives none of its own.
     */
    @Nonnull
    public static final BuilderCodec<StarkyPluginPresentCondition> CODEC = BuilderCodec.builder(
                    StarkyPluginPresentCondition.class,
                    StarkyPluginPresentCondition::new,
                    SimpleInstantInteraction.CODEC)
            .appendInherited(
                    new KeyedCodec<>("PluginGroup", Codec.STRING),
                    (interaction, value) -> interaction.pluginGroup = value,
                    interaction -> interaction.pluginGroup,
                    (interaction, parent) -> interaction.pluginGroup = parent.pluginGroup)
            .add()
            .appendInherited(
                    new KeyedCodec<>("PluginName", Codec.STRING),
                    (interaction, value) -> interaction.pluginName = value,
                    interaction -> interaction.pluginName,
                    (interaction, parent) -> interaction.pluginName = parent.pluginName)
            .add()
            .documentation("Fails unless the plugin named by PluginGroup and PluginName is loaded.")
            .build();

    /**
     * Either may stay null when the asset omits it; only pluginName is checked before the lookup,
     * and pluginGroup goes into the identifier as it is.
     */
    private String pluginGroup;
    private String pluginName;

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        // isBlank also treats a name made only of spaces as absent, so such an asset passes
        // without querying the manager.
        if (this.pluginName == null || this.pluginName.isBlank()) {
            return;
        }

        PluginManager pluginManager = PluginManager.get();
        // A missing PluginManager counts the same as a plugin that is not found, and the
        // interaction fails. For example, PluginGroup "A" with PluginName "B" fails unless
        // getPlugin finds the identifier built from A and B.
        if (pluginManager == null || pluginManager.getPlugin(new PluginIdentifier(this.pluginGroup, this.pluginName)) == null) {
            markFailed(context);
        }
    }

    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
    }

    private void markFailed(@Nonnull InteractionContext context) {
        // Sets Failed on whichever of the context, client and server states exist; a passing check
        // leaves all three untouched.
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
