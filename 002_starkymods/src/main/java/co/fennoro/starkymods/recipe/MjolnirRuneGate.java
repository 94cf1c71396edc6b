/*
 * Decides whether the two Mjolnir rune crafting recipes may be used, and keeps the players' recipe
 * lists in line with that. A rune counts as enabled when the config allows the interaction root it
 * depends on, and each rune maps to one generated recipe id. onRunesReloaded records the enabled
 * state it acted on, so stateChangedSinceLastReload can later tell whether the config has moved
 * since then. Reload pushes show or hide to all players, while hideBlockedRecipes only strips
 * disabled recipes from one player as they become ready.
 */
package co.fennoro.starkymods.recipe;

import co.fennoro.starkymods.config.ConfigManager;

import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;

import java.util.ArrayList;
import java.util.List;

public final class MjolnirRuneGate {
    public static final String BIFROST_RUNE_ID = "Rune_Bifrost_Starky";
    public static final String THUNDER_RUNE_ID = "Rune_Thunder_Starky";

    private static final String[] RUNE_IDS = {BIFROST_RUNE_ID, THUNDER_RUNE_ID};

    /**
     * Null means onRunesReloaded has not run yet; otherwise holds the enabled state seen at the
     * last reload.
     */
    private static volatile Boolean lastBifrostEnabled;
    private static volatile Boolean lastThunderEnabled;

    private MjolnirRuneGate() {
    }

    public static boolean isRuneEnabled(String runeId) {
        if (BIFROST_RUNE_ID.equals(runeId)) {
            return ConfigManager.isConfigCheckedInteractionEnabled("Root_Mjolnir_Bifrost_Teleport");
        }
        if (THUNDER_RUNE_ID.equals(runeId)) {
            // Thunder stays enabled while either of the two lightning roots is allowed, and is
            // disabled only when both are off.
            return ConfigManager.isConfigCheckedInteractionEnabled("Root_Mjolnir_Lightning_Ability3_Mana")
                    || ConfigManager.isConfigCheckedInteractionEnabled("Root_Mjolnir_LightningStrike_Ability3_Mana");
        }
        // Ids other than the two runes are never gated.
        return true;
    }

    public static String recipeIdOf(String runeId) {
        // For example, "Rune_Thunder_Starky" gives "Rune_Thunder_Starky_Recipe_Generated_0".
        return runeId + "_Recipe_Generated_0";
    }

    /** Returns the rune ID for one of our rune crafting recipes, or null if the recipe is unrelated. */
    public static String runeOfRecipe(String recipeId) {
        if (recipeId == null) {
            return null;
        }
        for (String runeId : RUNE_IDS) {
            // The match ignores case, so any casing of a generated recipe id maps back to its
            // rune.
            if (recipeIdOf(runeId).equalsIgnoreCase(recipeId)) {
                return runeId;
            }
        }
        return null;
    }

    public static boolean isRecipeBlocked(String recipeId) {
        String runeId = runeOfRecipe(recipeId);
        // Unrelated or null recipe ids give a null rune and so are never blocked.
        return runeId != null && !isRuneEnabled(runeId);
    }

    public static boolean stateChangedSinceLastReload() {
        // Before the first reload this is always true, so the first check always asks for a
        // reload.
        return lastBifrostEnabled == null
                || lastThunderEnabled == null
                || lastBifrostEnabled.booleanValue() != isRuneEnabled(BIFROST_RUNE_ID)
                || lastThunderEnabled.booleanValue() != isRuneEnabled(THUNDER_RUNE_ID);
    }

    public static void onRunesReloaded() {
        // The state is saved before visibility is pushed, so it matches what players were sent.
        lastBifrostEnabled = isRuneEnabled(BIFROST_RUNE_ID);
        lastThunderEnabled = isRuneEnabled(THUNDER_RUNE_ID);
        List<String> visible = new ArrayList<>();
        List<String> hidden = new ArrayList<>();
        for (String runeId : RUNE_IDS) {
            (isRuneEnabled(runeId) ? visible : hidden).add(recipeIdOf(runeId));
        }
        RecipeVisibilitySync.setVisibleForAll(visible, true);
        RecipeVisibilitySync.setVisibleForAll(hidden, false);
    }

    public static void hideBlockedRecipes(PlayerReadyEvent event) {
        List<String> hidden = new ArrayList<>();
        for (String runeId : RUNE_IDS) {
            if (!isRuneEnabled(runeId)) {
                hidden.add(recipeIdOf(runeId));
            }
        }
        // When both runes are enabled, the player's recipes are not touched.
        if (!hidden.isEmpty()) {
            RecipeVisibilitySync.removeForPlayer(event, hidden);
        }
    }
}
