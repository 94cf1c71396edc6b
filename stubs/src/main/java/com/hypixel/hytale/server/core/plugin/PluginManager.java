/*
 * Plugins by identifier; adding one with a known identifier replaces the earlier.
 */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginIdentifier;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the game server's plugin manager: the plugins that are loaded.
 */
public class PluginManager {
    private static final PluginManager INSTANCE = new PluginManager();

    private final Map<PluginIdentifier, PluginBase> plugins = new LinkedHashMap<>();

    public static PluginManager get() {
        return INSTANCE;
    }

    public synchronized PluginBase getPlugin(PluginIdentifier identifier) {
        return plugins.get(identifier);
    }

    public synchronized void add(PluginBase plugin) {
        plugins.put(plugin.getIdentifier(), plugin);
    }
}
