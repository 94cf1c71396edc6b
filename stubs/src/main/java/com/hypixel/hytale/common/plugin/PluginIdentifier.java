package com.hypixel.hytale.common.plugin;

/**
 * Stand-in for the game server's plugin identifier: a plugin's group and name.
 */
public record PluginIdentifier(String group, String name) {
    /**
     * Reads "Group:Name".
     */
    public static PluginIdentifier parse(String text) {
        int colon = text.indexOf(':');
        return new PluginIdentifier(text.substring(0, colon).trim(), text.substring(colon + 1).trim());
    }

    @Override
    public String toString() {
        return group + ":" + name;
    }
}
