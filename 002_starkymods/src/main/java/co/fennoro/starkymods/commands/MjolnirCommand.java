/*
 * Sends a player who runs "mjolnir" on to one of two other commands, depending on whether they
 * hold editor rights. requireNoPermission is called so that the decision is made inside execute
 * rather than by a fixed node. execute works out the rights, then dispatches "mjolnirmodsettings"
 * or "mjolnirmod" through the CommandManager on the player's behalf. The rights check asks the
 * sender first and then the PermissionsModule by UUID.
 */
package co.fennoro.starkymods.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

public class MjolnirCommand extends AbstractPlayerCommand {

    /**
     * Holding this node alone is enough to be routed to the settings command, even without the
     * wildcard or OP.
     */
    private static final String EDITOR_PERMISSION = "starkymods.mjolnir.command.mjolnirmodsettings";

    public MjolnirCommand() {
        super("mjolnir", "Open the correct Mjolnir menu for this player.", false);
        this.requireNoPermission();
    }

    @Override
    protected void execute(
        @Nonnull CommandContext context,
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef,
        @Nonnull World world
    ) {
        boolean isOp = hasEditorPermission(context.sender());
        // playerRef is passed as the issuer, so the chosen command runs as this same player, not
        // as the server.
        CommandManager.get().handleCommand(playerRef, isOp ? "mjolnirmodsettings" : "mjolnirmod");
    }

    /**
     * Returns false for a null sender. It accepts "*", "OP", "op" or EDITOR_PERMISSION as granted
     * on the sender. If none match, it asks the module for the same four nodes by UUID, and a
     * missing UUID or module gives false.
     */
    private static boolean hasEditorPermission(CommandSender sender) {
        if (sender == null) {
            return false;
        }

        if (sender.hasPermission("*")
            || sender.hasPermission("OP")
            || sender.hasPermission("op")
            || sender.hasPermission(EDITOR_PERMISSION)) {
            return true;
        }

        // This second pass catches grants that the module records for the UUID but the sender
        // object does not report.
        UUID senderUuid = sender.getUuid();
        PermissionsModule permissionsModule = PermissionsModule.get();
        if (senderUuid == null || permissionsModule == null) {
            return false;
        }

        return permissionsModule.hasPermission(senderUuid, "*")
            || permissionsModule.hasPermission(senderUuid, "OP")
            || permissionsModule.hasPermission(senderUuid, "op")
            || permissionsModule.hasPermission(senderUuid, EDITOR_PERMISSION);
    }
}
