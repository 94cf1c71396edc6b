/*
 * Shows or hides crafting recipes on clients by writing UpdateRecipes packets straight to player
 * packet handlers, leaving the server's recipe assets unchanged. setVisibleForAll targets every
 * player in the universe, and removeForPlayer hides recipes for the player behind a ready event.
 * Showing sends full recipe data looked up from the asset map, while hiding sends only the ids.
 */
package co.fennoro.starkymods.recipe;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.CraftingRecipe;
import com.hypixel.hytale.protocol.UpdateType;
import com.hypixel.hytale.protocol.packets.assets.UpdateRecipes;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class RecipeVisibilitySync {

    private RecipeVisibilitySync() {
    }

    /**
     * Does nothing when no ids are given or no universe exists yet.
     */
    public static void setVisibleForAll(final Collection<String> recipeIds, final boolean visible) {
        if (recipeIds == null || recipeIds.isEmpty() || Universe.get() == null) {
            return;
        }

        for (final PlayerRef playerRef : Universe.get().getPlayers()) {
            setVisible(playerRef, recipeIds, visible);
        }
    }

    public static void removeForPlayer(final PlayerReadyEvent event, final Collection<String> recipeIds) {
        final PlayerRef playerRef = resolvePlayerRef(event);
        if (playerRef == null) {
            return;
        }

        setVisible(playerRef, recipeIds, false);
    }

    /**
     * Players with invalid refs or no packet handler are skipped, so setVisibleForAll can pass
     * every player without checking them first.
     */
    private static void setVisible(final PlayerRef playerRef, final Collection<String> recipeIds, final boolean visible) {
        if (playerRef == null || !playerRef.isValid() || playerRef.getPacketHandler() == null || recipeIds == null || recipeIds.isEmpty()) {
            return;
        }

        // An add needs the full recipe data, while a removal needs only the ids, sent with an
        // empty recipe map.
        final UpdateRecipes packet = visible
                ? buildAddPacket(recipeIds)
                : new UpdateRecipes(UpdateType.Remove, Map.of(), cleanedIds(recipeIds));

        // A null packet means none of the ids resolved to a recipe, so nothing is sent instead of
        // an empty add.
        if (packet != null) {
            playerRef.getPacketHandler().write(packet);
        }
    }

    private static UpdateRecipes buildAddPacket(final Collection<String> recipeIds) {
        final Map<String, CraftingRecipe> recipes = new HashMap<>();
        for (final String recipeId : recipeIds) {
            if (recipeId == null || recipeId.isBlank()) {
                continue;
            }

            // Written with its full name because the imported CraftingRecipe is the protocol type;
            // toPacket turns the server asset into that protocol form.
            final com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe recipe =
                    com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe.getAssetMap().getAsset(recipeId);
            // Unknown ids are skipped, e.g. ["a", "missing"] sends only "a".
            if (recipe != null) {
                recipes.put(recipeId, recipe.toPacket(recipeId));
            }
        }

        return recipes.isEmpty() ? null : new UpdateRecipes(UpdateType.AddOrUpdate, recipes, new String[0]);
    }

    /**
     * Drops null and blank ids, e.g. ["a", "", null] becomes ["a"]; if all are dropped, a removal
     * with an empty id array is still sent.
     */
    private static String[] cleanedIds(final Collection<String> recipeIds) {
        return recipeIds.stream()
                .filter(recipeId -> recipeId != null && !recipeId.isBlank())
                .toArray(String[]::new);
    }

    /**
     * The ready event carries an entity Ref, so the PlayerRef component is looked up in that ref's
     * store, and null is returned at any missing step.
     */
    private static PlayerRef resolvePlayerRef(final PlayerReadyEvent event) {
        if (event == null) {
            return null;
        }

        final Ref<EntityStore> ref = event.getPlayerRef();
        if (ref == null || !ref.isValid()) {
            return null;
        }

        final Store<EntityStore> store = ref.getStore();
        return store == null ? null : store.getComponent(ref, PlayerRef.getComponentType());
    }
}
