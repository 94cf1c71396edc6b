package com.hypixel.hytale.builtin.weather.resources;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;


/**
 * Stand-in for the game server's weather of a world: nothing forces a weather on the whole world
 * (index 0), and every environment's natural weather is the stand-in's built-in "Clear".
 */
public class WeatherResource {
    private static final ResourceType<EntityStore, WeatherResource> RESOURCE_TYPE = new ResourceType<>(store -> new WeatherResource());


    public static ResourceType<EntityStore, WeatherResource> getResourceType() {
        return RESOURCE_TYPE;
    }

    public int getForcedWeatherIndex() {
        return 0;
    }

    public int getWeatherIndexForEnvironment(int environmentId) {
        return Weather.getAssetMap().getIndexOrDefault("Clear", 0);
    }
}
