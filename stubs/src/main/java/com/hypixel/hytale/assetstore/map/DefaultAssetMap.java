package com.hypixel.hytale.assetstore.map;

import com.hypixel.hytale.assetstore.AssetMap;

/**
 * Stand-in for the game server's plain asset map.
 */
public class DefaultAssetMap<K, T> extends AssetMap<K, T> {
}
