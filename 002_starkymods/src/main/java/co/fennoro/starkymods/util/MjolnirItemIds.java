/*
 * Classifies item and block id strings as Mjolnir weapons, call placeholders or stand blocks. The
 * alternate WAN ids count only while the static WAN_INTEGRATION_ENABLED flag is set, and that flag
 * is read on every call, so changing it changes later results. Placeholder checks use exact
 * equality, weapon and stand checks use substring containment, and the alternate mace accepts only
 * the exact id or a dotted suffix.
 */
package co.fennoro.starkymods.util;

/**
 * Mjolnir item id standards.
 *
 * <p>WanMine Mjollnir ids are only accepted when the WAN integration is enabled.
 */
public final class MjolnirItemIds {
    /**
     * Public, mutable and not volatile, read directly by each WAN check below.
     */
    public static boolean WAN_INTEGRATION_ENABLED = false;

    public static final String MJOLNIR_WEAPON_ID = "Weapon_Mjolnir_Starky";
    public static final String MJOLNIR_CALLER_ID = "Weapon_Mjolnir_Caller_Starky";
    public static final String MJOLNIR_CALLING_ID = "Weapon_Mjolnir_Calling_Starky";
    public static final String WAN_MJOLLNIR_ID = "WanMine_Mjollnir_Mace_Starky";
    /**
     * Requiring the dot means "x.WanMine_Mjollnir_Mace_Starky" matches but
     * "xWanMine_Mjollnir_Mace_Starky" does not.
     */
    private static final String DOT_WAN_MJOLLNIR_ID = "." + WAN_MJOLLNIR_ID;
    public static final String WAN_THROWN_ID = "WanMine_Mjollnir_Mace_Thrown";
    public static final String MJOLNIR_STAND_ID = "Mjolnir_Stand_Starky";
    public static final String WAN_STAND_ID = "WanMine_Mjollnir_Stand_Starky";

    private MjolnirItemIds() {
    }

    public static boolean isCallerPlaceholder(String itemId) {
        // Exact equality, so a longer id that merely contains the caller id is not a placeholder.
        return MJOLNIR_CALLER_ID.equals(itemId)
                || (WAN_INTEGRATION_ENABLED && WAN_THROWN_ID.equals(itemId));
    }

    public static boolean isCallPlaceholder(String itemId) {
        // The calling id is a call placeholder but not a caller placeholder.
        return isCallerPlaceholder(itemId) || MJOLNIR_CALLING_ID.equals(itemId);
    }

    public static boolean isMjolnirStandBlock(String blockTypeId) {
        return isMatchingItemId(blockTypeId, MJOLNIR_STAND_ID)
                || (WAN_INTEGRATION_ENABLED && isMatchingItemId(blockTypeId, WAN_STAND_ID));
    }

    /** True when itemId equals or contains the given base id. */
    public static boolean isMatchingItemId(String itemId, String baseId) {
        // Null or blank ids never match, whatever the base id.
        return itemId != null && !itemId.isBlank() && itemId.contains(baseId);
    }

    public static boolean isWanMjollnir(String itemId) {
        if (!WAN_INTEGRATION_ENABLED || itemId == null || itemId.isBlank()) {
            return false;
        }
        return WAN_MJOLLNIR_ID.equals(itemId) || itemId.endsWith(DOT_WAN_MJOLLNIR_ID);
    }

    public static boolean isMjolnirWeapon(String itemId) {
        return isMatchingItemId(itemId, MJOLNIR_WEAPON_ID) || isWanMjollnir(itemId);
    }

    public static boolean isAnyMjolnirItem(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return false;
        }
        // The thrown WAN id is not counted here, although it can be a caller placeholder.
        return isMatchingItemId(itemId, MJOLNIR_WEAPON_ID)
                || isMatchingItemId(itemId, MJOLNIR_CALLER_ID)
                || isMatchingItemId(itemId, MJOLNIR_CALLING_ID)
                || isWanMjollnir(itemId);
    }
}
