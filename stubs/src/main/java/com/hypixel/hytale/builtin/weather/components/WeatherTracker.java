package com.hypixel.hytale.builtin.weather.components;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's weather of one player: the environment it is in, the weather it
 * was last sent (what its client shows) and the override that replaces the natural weather (-1
 * when none). Sending a weather is recorded by the player's world.
 */
public class WeatherTracker {
    private static final ComponentType<EntityStore, WeatherTracker> COMPONENT_TYPE = new ComponentType<>(WeatherTracker.class);

    private final int environmentId = 0;
    private int weatherIndex;
    private int overrideWeatherIndex = -1;

    public static ComponentType<EntityStore, WeatherTracker> getComponentType() {
        return COMPONENT_TYPE;
    }

    public int getEnvironmentId() {
        return environmentId;
    }

    public int getWeatherIndex() {
        return weatherIndex;
    }

    public void setOverrideWeatherIndex(int overrideWeatherIndex) {
        this.overrideWeatherIndex = overrideWeatherIndex;
    }

    public void clearOverrideWeatherIndex() {
        this.overrideWeatherIndex = -1;
    }

    /**
     * The player's client changes to the weather over the transition.
     */
    public void sendWeatherIndex(PlayerRef playerRef, int weatherIndex, float transitionSeconds) {
        this.weatherIndex = weatherIndex;
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref != null && ref.isValid()) {
            IndexedLookupTableAssetMap<String, Weather> weathers = Weather.getAssetMap();
            Weather weather = weathers.getAsset(weatherIndex);
            ref.getStore().getExternalData().getWorld().record(String.format("weather %s for %s over %.1f s",
                    weather == null ? "#" + weatherIndex : weather.getId(), playerRef.getUsername(), transitionSeconds));
        }
    }
}
