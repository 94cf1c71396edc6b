package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;

/**
 * Stand-in for the game server's custom page: a screen that a plugin opens for one player. The
 * stand-in renders nothing. A page names its view file (a resource on the classpath that a client
 * would lay out), gives the values it shows as key to text, and handles what a client sends back:
 * a field set to a value, and the save button.
 */
public abstract class CustomPage {
    private final PlayerRef playerRef;
    private final String viewPath;

    protected CustomPage(PlayerRef playerRef, String viewPath) {
        this.playerRef = playerRef;
        this.viewPath = viewPath;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public String getViewPath() {
        return viewPath;
    }

    /**
     * The values the page shows, in the order it shows them.
     */
    public abstract Map<String, String> getValues();

    /**
     * The client changed the field named key to value.
     */
    public abstract void set(String key, String value);

    /**
     * The client pressed save.
     */
    public abstract void save();
}
