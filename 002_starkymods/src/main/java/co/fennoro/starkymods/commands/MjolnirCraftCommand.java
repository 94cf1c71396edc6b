/*
 * Toggles a global crafting switch held by the StarkyMjolnir singleton and reports the resulting
 * status to the sender. Because it extends CommandBase rather than the player command base, it
 * checks isPlayer itself. It rejects non-players before any permission test. The permission test
 * accepts "*", "OP", "op" or the mjolnircraft node, on the sender first and then through the
 * PermissionsModule by UUID.
 */
package co.fennoro.starkymods.commands;

import co.fennoro.starkymods.StarkyMjolnir;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;

import java.util.UUID;

public class MjolnirCraftCommand extends CommandBase {

    /**
     * This node is fixed here instead of being derived from the command name.
     */
    private static final String PERMISSION = "starkymods.mjolnir.command.mjolnircraft";

    public MjolnirCraftCommand() {
        super("mjolnircraft", "Toggle Mjolnir crafting globally.");
        this.requireNoPermission();
    }

    @Override
    protected void executeSync(CommandContext context) {
        // Non-player senders such as the console get a message, and nothing is toggled.
        if (!context.isPlayer()) {
            context.sendMessage(Message.raw("Only players can use this command."));
            return;
        }

        CommandSender sender = context.sender();
        if (!hasCommandPermission(sender, PERMISSION)) {
            context.sendMessage(Message.raw("You must be OP to use this command."));
            return;
        }

        // The status text is fetched only after toggleOriginalBlock has run, and the reply is that
        // text as given.
        StarkyMjolnir plugin = StarkyMjolnir.getInstance();
        plugin.toggleOriginalBlock();
        context.sendMessage(Message.raw(plugin.getCraftToggleStatusMessage()));
    }

    /**
     * A null sender, or a missing UUID or PermissionsModule at the fallback stage, denies the
     * command.
     */
    private static boolean hasCommandPermission(CommandSender sender, String permission) {
        if (sender == null) {
            return false;
        }

        if (sender.hasPermission("*")
            || sender.hasPermission("OP")
            || sender.hasPermission("op")
            || sender.hasPermission(permission)) {
            return true;
        }

        UUID senderUuid = sender.getUuid();
        PermissionsModule permissionsModule = PermissionsModule.get();
        if (senderUuid == null || permissionsModule == null) {
            return false;
        }

        return permissionsModule.hasPermission(senderUuid, "*")
            || permissionsModule.hasPermission(senderUuid, "OP")
            || permissionsModule.hasPermission(senderUuid, "op")
            || permissionsModule.hasPermission(senderUuid, permission);
    }
}
