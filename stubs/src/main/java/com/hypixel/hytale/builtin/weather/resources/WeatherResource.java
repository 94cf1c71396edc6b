package com.hypixel.hytale.builtin.weather.resources;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game server's weather of a world: the weather forced on the whole world (0 when
 * none) and the weather of each environment (0 where none was set).
 */
public class WeatherResource {
    private static final ResourceType<EntityStore, WeatherResource> RESOURCE_TYPE = new ResourceType<>(store -> new WeatherResource());

    private final Map<Integer, Integer> weatherIndexByEnvironment = new ConcurrentHashMap<>();
    private volatile int forcedWeatherIndex;

    public static ResourceType<EntityStore, WeatherResource> getResourceType() {
        return RESOURCE_TYPE;
    }

    public int getForcedWeatherIndex() {
        return forcedWeatherIndex;
    }

    public void setForcedWeatherIndex(int forcedWeatherIndex) {
        this.forcedWeatherIndex = forcedWeatherIndex;
    }

    public int getWeatherIndexForEnvironment(int environmentId) {
        return weatherIndexByEnvironment.getOrDefault(environmentId, 0);
    }

    public void setWeatherIndexForEnvironment(int environmentId, int weatherIndex) {
        weatherIndexByEnvironment.put(environmentId, weatherIndex);
    }
}
