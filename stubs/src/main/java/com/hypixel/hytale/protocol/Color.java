package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's RGB colour.
 */
public class Color {
    public byte red;
    public byte green;
    public byte blue;

    public Color(byte red, byte green, byte blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    public String toString() {
        return String.format("#%02x%02x%02x", red & 0xFF, green & 0xFF, blue & 0xFF);
    }
}
