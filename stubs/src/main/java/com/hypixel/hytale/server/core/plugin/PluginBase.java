package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginIdentifier;

/**
 * Stand-in for the game server's loaded plugin. A plugin that is only known by name (listed in
 * the host's setting) is a bare PluginBase.
 */
public class PluginBase {
    private final PluginIdentifier identifier;

    public PluginBase(PluginIdentifier identifier) {
        this.identifier = identifier;
    }

    public PluginIdentifier getIdentifier() {
        return identifier;
    }
}
