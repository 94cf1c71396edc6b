package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's command that only a player in a world can run: it runs with
 * the player's store, entity, PlayerRef and world. The console is refused.
 */
public abstract class AbstractPlayerCommand extends AbstractCommand {
    /**
     * In this stub the flag is stored but never checked, so the command runs without asking for
     * confirmation, unlike the game server's command.
     */
    private final boolean requiresConfirmation;

    protected AbstractPlayerCommand(String name, String description, boolean requiresConfirmation) {
        super(name, description);
        this.requiresConfirmation = requiresConfirmation;
    }

    @Override
    protected void execute(CommandContext context) {
        if (!(context.sender() instanceof Player player) || player.getReference() == null || !player.getReference().isValid()) {
            context.sendMessage(Message.raw("Only a player in a world can use /" + getName() + "."));
            return;
        }
        Ref<EntityStore> ref = player.getReference();
        Store<EntityStore> store = ref.getStore();
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        execute(context, store, ref, playerRef, store.getExternalData().getWorld());
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef, World world);
}
