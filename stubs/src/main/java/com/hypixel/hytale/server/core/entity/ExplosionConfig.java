/*
 * Holds four entity-damage settings, which CODEC reads and writes by key. By default entity damage
 * is on, falloff is 1, and radius and damage are 0.
 */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Stand-in for the game server's explosion settings.
 */
public class ExplosionConfig {
    public static final BuilderCodec<ExplosionConfig> CODEC = BuilderCodec.builder(ExplosionConfig.class, ExplosionConfig::new)
            .append(new KeyedCodec<>("DamageEntities", Codec.BOOLEAN), (config, value) -> config.damageEntities = value, config -> config.damageEntities)
            .add()
            .append(new KeyedCodec<>("EntityDamage", Codec.FLOAT), (config, value) -> config.entityDamage = value, config -> config.entityDamage)
            .add()
            .append(new KeyedCodec<>("EntityDamageRadius", Codec.FLOAT), (config, value) -> config.entityDamageRadius = value, config -> config.entityDamageRadius)
            .add()
            .append(new KeyedCodec<>("EntityDamageFalloff", Codec.FLOAT), (config, value) -> config.entityDamageFalloff = value, config -> config.entityDamageFalloff)
            .add()
            .build();

    boolean damageEntities = true;
    float entityDamage;
    float entityDamageRadius;
    float entityDamageFalloff = 1.0F;
}
