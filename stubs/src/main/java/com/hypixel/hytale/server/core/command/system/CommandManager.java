package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game server's command manager: finds a command by name and runs it.
 */
public class CommandManager {
    private static final CommandManager INSTANCE = new CommandManager();

    private final Map<String, AbstractCommand> commands = new ConcurrentHashMap<>();

    public static CommandManager get() {
        return INSTANCE;
    }

    public void register(AbstractCommand command) {
        commands.put(command.getName().toLowerCase(), command);
    }

    /**
     * The command line without its slash; the first word names the command.
     */
    public void handleCommand(CommandSender sender, String commandLine) {
        String name = commandLine.trim().split("\\s+")[0].toLowerCase();
        AbstractCommand command = commands.get(name);
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: /" + name));
            return;
        }
        command.run(new CommandContext(sender));
    }

    /**
     * Runs the command line as the player (its Player component is the sender); nothing runs
     * when the player is in no world.
     */
    public void handleCommand(PlayerRef playerRef, String commandLine) {
        Ref<EntityStore> ref = playerRef.getReference();
        Player player = ref == null ? null : ref.getStore().getComponent(ref, Player.getComponentType());
        if (player != null) {
            handleCommand(player, commandLine);
        }
    }
}
