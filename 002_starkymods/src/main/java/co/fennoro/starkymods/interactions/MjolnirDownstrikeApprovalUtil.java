package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.server.core.entity.InteractionContext;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Context helpers shared by the Downstrike approval interactions and guards: who the player is,
 * and how a refused step is reported.
 */
final class MjolnirDownstrikeApprovalUtil {

    private MjolnirDownstrikeApprovalUtil() {
    }

    /**
     * The owning entity's PlayerRef UUID, else the acting entity's. Null without a command buffer
     * or a player; the approval and force services treat null as not armed.
     */
    @Nullable
    static UUID resolvePlayerUuid(@Nonnull InteractionContext context) {
        return MjolnirJumpHitOscChainState.resolvePlayerUuid(context);
    }

    /**
     * Every state that is present is set to Failed, so the context state, client state and server
     * state all report the same result.
     */
    static void markFailed(@Nonnull InteractionContext context) {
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
