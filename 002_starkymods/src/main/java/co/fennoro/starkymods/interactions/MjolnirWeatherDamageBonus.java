/*
 * Computes a weather bonus multiplier for Mjolnir holders and applies it to damage and signature
 * energy gain. The multiplier is 1.10 in a storm, 1.05 in rain and 1.0 otherwise. It only applies
 * while MjolnirWeatherRuntimeState is active, the player ref resolves in the given store and the
 * main hand or utility slot holds a Mjolnir weapon or the caller item. Weather is classified from
 * keywords in the id of the weather asset selected by the player's WeatherTracker index.
 * resolveSourcePlayerRef supplies the attacker ref that the damage system feeds into
 * getDamageMultiplier.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.MjolnirInventoryCompat;
import co.fennoro.starkymods.util.MjolnirItemIds;

import com.hypixel.hytale.builtin.weather.components.WeatherTracker;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class MjolnirWeatherDamageBonus {

    private static final String MJOLNIR_CALLER_ID = "Weapon_Mjolnir_Caller_Starky";
    /**
     * Multipliers match the 5% and 10% figures in the player-facing messages below.
     */
    private static final float RAIN_DAMAGE_MULTIPLIER = 1.05F;
    private static final float STORM_DAMAGE_MULTIPLIER = 1.10F;

    static final String RAIN_BONUS_MESSAGE =
            "While it rains, Mjolnir will get a 5% bonus in all damages and charging Signature Energy.";
    static final String STORM_BONUS_MESSAGE =
            "While there is a storm, Mjolnir will get a 10% bonus in all damages and charging Signature Energy.";

    private MjolnirWeatherDamageBonus() {
    }

    /**
     * Negative raw damage is clamped to zero and returns zero; for example raw 20.0 during a storm
     * with Mjolnir in hand gives 20.0 × 1.10 = 22.0.
     */
    static float scaleDamage(
            @Nullable Store<EntityStore> store,
            @Nullable Ref<EntityStore> playerRef,
            double rawDamage
    ) {
        float baseDamage = (float) Math.max(0.0D, rawDamage);
        if (baseDamage <= 0.0F) {
            return 0.0F;
        }
        return baseDamage * getWeatherBonusMultiplier(store, playerRef);
    }

    static float getDamageMultiplier(
            @Nullable Store<EntityStore> store,
            @Nullable Ref<EntityStore> playerRef
    ) {
        return getWeatherBonusMultiplier(store, playerRef);
    }

    /**
     * Zero or negative gains return 0 instead of being scaled; for example a gain of 4.0 in rain
     * becomes 4.2.
     */
    static float scalePositiveSignatureEnergyGain(
            @Nullable Store<EntityStore> store,
            @Nullable Ref<EntityStore> playerRef,
            float baseGain
    ) {
        if (baseGain <= 0.0F) {
            return 0.0F;
        }
        return baseGain * getWeatherBonusMultiplier(store, playerRef);
    }

    /**
     * Cheapest checks come first; any failing precondition gives the neutral 1.0, so callers can
     * multiply unconditionally.
     */
    static float getWeatherBonusMultiplier(
            @Nullable Store<EntityStore> store,
            @Nullable Ref<EntityStore> playerRef
    ) {
        if (!MjolnirWeatherRuntimeState.isActive()) {
            return 1.0F;
        }
        if (!isResolvablePlayerRef(store, playerRef)) {
            return 1.0F;
        }
        if (!hasRelevantItemInAnyHand(store, playerRef)) {
            return 1.0F;
        }

        switch (resolveWeatherLevel(store, playerRef)) {
            case STORM:
                return STORM_DAMAGE_MULTIPLIER;
            case RAIN:
                return RAIN_DAMAGE_MULTIPLIER;
            case NONE:
            default:
                return 1.0F;
        }
    }

    /**
     * Scans every container from MjolnirInventoryCompat, unlike the multiplier, which only looks
     * at the held and utility items.
     */
    static boolean hasRelevantItemInInventory(
            @Nullable Store<EntityStore> store,
            @Nullable Ref<EntityStore> playerRef
    ) {
        for (ItemContainer container : MjolnirInventoryCompat.getAllContainers(store, playerRef)) {
            if (containerContainsRelevantItem(container)) {
                return true;
            }
        }
        return false;
    }

    @Nonnull
    static WeatherLevel getWeatherLevel(
            @Nullable Store<EntityStore> store,
            @Nullable Ref<EntityStore> playerRef
    ) {
        if (!isResolvablePlayerRef(store, playerRef)) {
            return WeatherLevel.NONE;
        }
        return resolveWeatherLevel(store, playerRef);
    }

    /**
     * Returns the ref of any valid entity source; it does not check for a Player component, and
     * non-entity sources give null.
     */
    @Nullable
    static Ref<EntityStore> resolveSourcePlayerRef(@Nullable Damage damage) {
        if (damage == null) {
            return null;
        }

        Damage.Source source = damage.getSource();
        if (source instanceof Damage.EntitySource) {
            Damage.EntitySource entitySource = (Damage.EntitySource) source;
            Ref<EntityStore> ref = entitySource.getRef();
            return ref == null || !ref.isValid() ? null : ref;
        }

        return null;
    }

    private static boolean hasRelevantItemInAnyHand(
            @Nullable Store<EntityStore> store,
            @Nullable Ref<EntityStore> playerRef
    ) {
        return isRelevantItem(MjolnirInventoryCompat.getItemInHand(store, playerRef))
                || isRelevantItem(MjolnirInventoryCompat.getUtilityItem(store, playerRef));
    }

    /**
     * Stops at the first matching slot in 0 to capacity - 1; a null container counts as not
     * containing it.
     */
    private static boolean containerContainsRelevantItem(@Nullable ItemContainer container) {
        if (container == null) {
            return false;
        }

        short capacity = container.getCapacity();
        for (short slot = 0; slot < capacity; slot++) {
            ItemStack stack = container.getItemStack(slot);
            if (isRelevantItem(stack)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRelevantItem(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        String itemId = stack.getItemId();
        return MjolnirItemIds.isMjolnirWeapon(itemId) || MJOLNIR_CALLER_ID.equals(itemId);
    }

    /**
     * Storm keywords are tested before rain keywords, so an id containing both, such as one with
     * "thunder" and "rain", is classed as STORM; ids are lowercased first so matching ignores
     * case.
     */
    @Nonnull
    private static WeatherLevel resolveWeatherLevel(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> playerRef
    ) {
        WeatherTracker weatherTracker = getWeatherTrackerComponent(store, playerRef);
        if (weatherTracker == null) {
            return WeatherLevel.NONE;
        }

        int weatherIndex = weatherTracker.getWeatherIndex();
        // A negative index means the tracker has no weather selected, treated as clear weather.
        if (weatherIndex < 0) {
            return WeatherLevel.NONE;
        }

        Weather weather = Weather.getAssetMap().getAsset(weatherIndex);
        if (weather == null) {
            return WeatherLevel.NONE;
        }

        String weatherId = weather.getId();
        if (weatherId == null || weatherId.isBlank()) {
            return WeatherLevel.NONE;
        }

        String normalized = weatherId.toLowerCase(Locale.ROOT);
        if (normalized.contains("storm")
                || normalized.contains("thunder")
                || normalized.contains("lightning")) {
            return WeatherLevel.STORM;
        }

        if (normalized.contains("rain")
                || normalized.contains("drizzle")
                || normalized.contains("shower")) {
            return WeatherLevel.RAIN;
        }

        return WeatherLevel.NONE;
    }

    private static boolean isResolvablePlayerRef(
            @Nullable Store<EntityStore> store,
            @Nullable Ref<EntityStore> playerRef
    ) {
        return store != null && playerRef != null && playerRef.isValid() && playerRef.getStore() == store;
    }

    @Nullable
    private static WeatherTracker getWeatherTrackerComponent(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> playerRef
    ) {
        try {
            return store.getComponent(playerRef, WeatherTracker.getComponentType());
        } catch (IndexOutOfBoundsException | IllegalStateException ignored) {
            return null;
        }
    }

    enum WeatherLevel {
        NONE,
        RAIN,
        STORM
    }
}
