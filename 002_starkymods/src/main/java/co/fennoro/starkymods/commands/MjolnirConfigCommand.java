/*
 * Opens the Mjolnir config page for the calling player, either the settings (editor) page or the
 * viewer page. The editable flag is fixed when the command is built. One class can be registered
 * under several command names, and each instance derives its own permission node from its
 * lowercased name. Only the editable variant checks permissions; the viewer opens for anyone. Once
 * the check passes, the Player component is read from the entity store and the page is handed to
 * that player's page manager.
 */
package co.fennoro.starkymods.commands;

import co.fennoro.starkymods.ui.MjolnirConfigEditorPage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnull;

public class MjolnirConfigCommand extends AbstractPlayerCommand {

    /**
     * Chooses both the description text and the page type, and decides whether execute checks
     * permissions.
     */
    private final boolean editable;
    private final String permission;

    public MjolnirConfigCommand(String commandName, boolean editable) {
        super(commandName, editable ? "Open the Mjolnir config editor." : "Open the Mjolnir config viewer.", false);
        this.editable = editable;
        // For example, "MjolnirModSettings" gives "starkymods.mjolnir.command.mjolnirmodsettings".
        // Locale.ROOT keeps the lowercasing the same whatever the server locale is.
        this.permission = "starkymods.mjolnir.command." + commandName.toLowerCase(Locale.ROOT);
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
        // The viewer path skips this test entirely, so only the editor is restricted.
        if (editable && !hasCommandPermission(context.sender(), this.permission)) {
            context.sendMessage(Message.raw("You must be OP to use this command."));
            return;
        }

        // If the entity has no Player component, the method returns without sending any message.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            return;
        }

        // Both factories take the PlayerRef, and the page then opens against the same ref and
        // store that execute received.
        MjolnirConfigEditorPage page = editable
            ? MjolnirConfigEditorPage.createSettingsPage(playerRef)
            : MjolnirConfigEditorPage.createViewerPage(playerRef);
        player.getPageManager().openCustomPage(ref, store, page);
    }

    /**
     * Uses the same two-stage check as hasEditorPermission in MjolnirCommand, but the node comes
     * from this instance. The sender is asked first, then the PermissionsModule by UUID, and a
     * null sender, UUID or module denies.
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
