package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

/**
 * Stand-in for what the game server hands a plugin's constructor.
 */
public record JavaPluginInit(PluginManifest manifest, Path dataDirectory, ClassLoader classLoader) {
}
