package com.hypixel.hytale.server.core.command.system;

/**
 * Stand-in for a plugin's command registry: its commands join the server's command manager.
 */
public class CommandRegistry {
    public void registerCommand(AbstractCommand command) {
        CommandManager.get().register(command);
    }
}
