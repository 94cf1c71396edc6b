package com.hypixel.hytale.codec.validation;

/**
 * Stand-in for the game server's field validator: throws when a decoded value is not accepted.
 */
public interface Validator<T> {
    void accept(T value);

    /**
     * A validator that runs once assets are loaded; here it runs when the value is decoded.
     */
    default Validator<T> late() {
        return this;
    }
}
