package com.hypixel.hytale.server.core.plugin;

/**
 * Stand-in for the game server's plugin manifest: a plugin's group, name, version and main class.
 */
public record PluginManifest(String group, String name, String version, String main) {
}
