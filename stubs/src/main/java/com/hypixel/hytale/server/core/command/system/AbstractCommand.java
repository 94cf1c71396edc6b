package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

/**
 * Stand-in for the game server's command. Unless requireNoPermission() was called, only a sender
 * with the node "command.NAME" may run it.
 */
public abstract class AbstractCommand {
    private final String name;
    private final String description;
    private boolean permissionRequired = true;

    protected AbstractCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    protected void requireNoPermission() {
        permissionRequired = false;
    }

    public void run(CommandContext context) {
        if (permissionRequired && !context.sender().hasPermission("command." + name)) {
            context.sendMessage(Message.raw("You do not have permission to use /" + name + "."));
            return;
        }
        execute(context);
    }

    protected abstract void execute(CommandContext context);
}
