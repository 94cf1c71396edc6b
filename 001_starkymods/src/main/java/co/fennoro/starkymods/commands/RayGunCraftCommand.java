/*
 * Player-only command that flips the global ray gun craft block on the plugin and replies with the
 * resulting status. The framework permission gate is turned off, so hasCommandPermission decides
 * access: the sender's own permissions first, then the PermissionsModule looked up by UUID.
 */
package co.fennoro.starkymods.commands;

import co.fennoro.starkymods.StarkyRayGun;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;

public class RayGunCraftCommand extends CommandBase {
    private static final String PERMISSION = "starkymods.raygun.command.rayguncraft";

    public RayGunCraftCommand() {
        super("rayguncraft", "Toggle RayGun crafting globally.");
        // With no framework permission required, every sender reaches executeSync, and access is
        // checked there instead.
        this.requireNoPermission();
    }

    @Override
    protected void executeSync(CommandContext context) {
        if (!context.isPlayer()) {
            context.sendMessage(Message.raw("Only players can use this command."));
            return;
        }
        CommandSender sender = context.sender();

        if (!hasCommandPermission(sender)) {
            context.sendMessage(Message.raw("You must be OP to use this command."));
            return;
        }

        StarkyRayGun plugin = StarkyRayGun.getInstance();
        // The toggle flips the flag and saves it before the status message is built, so the reply
        // shows the new state.
        plugin.toggleOriginalBlock();
        context.sendMessage(Message.raw(plugin.getCraftToggleStatusMessage()));
    }

    /**
     * Grants access for the wildcard, either case of OP, or the command node. A null sender, a
     * missing module or a null UUID all result in denial.
     */
    private static boolean hasCommandPermission(CommandSender sender) {
        if (sender == null) {
            return false;
        }

        if (sender.hasPermission("*") || sender.hasPermission("OP") || sender.hasPermission("op") || sender.hasPermission(PERMISSION)) {
            return true;
        }

        PermissionsModule permissionsModule = PermissionsModule.get();
        return permissionsModule != null
                && sender.getUuid() != null
                && (permissionsModule.hasPermission(sender.getUuid(), "*")
                || permissionsModule.hasPermission(sender.getUuid(), "OP")
                || permissionsModule.hasPermission(sender.getUuid(), "op")
                || permissionsModule.hasPermission(sender.getUuid(), PERMISSION));
    }
}
