package com.hypixel.hytale.server.core.modules.entitystats.asset;

/**
 * Stand-in for the game server's built-in stats: each getter gives the stat's index in the
 * EntityStatType asset map (the stats ship with the stand-in's own assets).
 */
public final class DefaultEntityStatTypes {
    private DefaultEntityStatTypes() {
    }

    public static int getHealth() {
        return EntityStatType.getAssetMap().getIndex("Health");
    }

    public static int getStamina() {
        return EntityStatType.getAssetMap().getIndex("Stamina");
    }

    public static int getMana() {
        return EntityStatType.getAssetMap().getIndex("Mana");
    }

    public static int getAmmo() {
        return EntityStatType.getAssetMap().getIndex("Ammo");
    }

    public static int getSignatureEnergy() {
        return EntityStatType.getAssetMap().getIndex("SignatureEnergy");
    }
}
