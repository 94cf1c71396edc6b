package com.hypixel.hytale.codec.validation;

/**
 * Stand-in for the game server's stock validators.
 */
public final class Validators {
    private Validators() {
    }

    public static <T> Validator<T> nonNull() {
        return value -> {
            if (value == null) {
                throw new IllegalArgumentException("value must not be null");
            }
        };
    }
}
