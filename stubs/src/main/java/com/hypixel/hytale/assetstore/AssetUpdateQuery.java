package com.hypixel.hytale.assetstore;

/**
 * Stand-in for the game server's asset update query: how a reload is told to clients.
 */
public final class AssetUpdateQuery {
    public static final AssetUpdateQuery DEFAULT = new AssetUpdateQuery();

    private AssetUpdateQuery() {
    }
}
