package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

/**
 * Stand-in for the game server's command that runs at once on the caller's thread.
 */
public abstract class CommandBase extends AbstractCommand {
    protected CommandBase(String name, String description) {
        super(name, description);
    }

    protected abstract void executeSync(CommandContext context);

    @Override
    protected void execute(CommandContext context) {
        executeSync(context);
    }
}
