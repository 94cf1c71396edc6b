package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's combat text shown over an entity: its text and colour.
 */
public class CombatTextUpdate extends ComponentUpdate {
    public String text;
    public Color color;

    public CombatTextUpdate(String text, Color color) {
        this.text = text;
        this.color = color;
    }

    @Override
    public String toString() {
        return "combat text \"" + text + "\"" + (color == null ? "" : " colour " + color);
    }
}
