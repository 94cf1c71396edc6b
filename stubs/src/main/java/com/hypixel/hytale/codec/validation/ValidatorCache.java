package com.hypixel.hytale.codec.validation;

import java.util.function.Predicate;

/**
 * Stand-in for the game server's validator of asset keys: a key is accepted when an asset of that
 * key is loaded. The late form is for keys read before their assets load; the stand-in has no
 * later check, so that form accepts every key.
 */
public class ValidatorCache<K> {
    private final Predicate<K> loaded;

    public ValidatorCache(Predicate<K> loaded) {
        this.loaded = loaded;
    }

    public Validator<K> getValidator() {
        return new Validator<>() {
            @Override
            public void accept(K key) {
                if (key != null && !loaded.test(key)) {
                    throw new IllegalArgumentException("no asset " + key);
                }
            }

            @Override
            public Validator<K> late() {
                return key -> {
                };
            }
        };
    }
}
