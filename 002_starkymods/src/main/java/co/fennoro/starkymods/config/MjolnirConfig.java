/*
 * Holds the general Mjolnir settings as a Gson-mapped object. Each public field is read and
 * written under the human-readable key in its SerializedName. That means a config file must use
 * those keys, not the Java names, and renaming a key stops older files from filling that field.
 * Every toggle defaults to true. They are boxed Booleans, so unlike primitives they can hold null,
 * and readers should allow for that.
 */
package co.fennoro.starkymods.config;

import com.google.gson.annotations.SerializedName;

public class MjolnirConfig {
    @SerializedName("Allow Mjolnir Crafting")
    public Boolean allowMjolnirCrafting = true;
    @SerializedName("Mjolnir keeps Signature Energy when swapped")
    public Boolean mjolnirKeepsSignatureEnergyWhenSwapped = true;
    @SerializedName("Weather Bonus for Mjolnir")
    public Boolean weatherBonusForMjolnir = true;
    @SerializedName("Placed Mjolnir Healing")
    public Boolean placedMjolnirHealing = true;
    @SerializedName("Bifrost Teleports Nearby Players")
    public Boolean bifrostTeleportsNearbyPlayers = true;
    @SerializedName("Allow PowerSwing to break blocks")
    public Boolean allowPowerSwingToBreakBlocks = true;
    @SerializedName("Updates Check Message")
    public Boolean updatesCheckMessage = true;
    /**
     * This holds plain guidance text for whoever edits the file, not a setting. It separates the
     * general toggles above from the per-attack toggles below.
     */
    @SerializedName("Note")
    public String attacksSkillsAbilitiesActionsNote = "Enable/Disable Mjolnir Attacks/Skills/Abilities/Actions to your liking";
    @SerializedName("Wield/Block")
    public Boolean wieldBlock = true;
    @SerializedName("Jump Attack")
    public Boolean jumpAttack = true;
    @SerializedName("Whirlwind Stun Spin")
    public Boolean whirlwindStunSpin = true;
    @SerializedName("Charging Spin Attack")
    public Boolean chargingSpinAttack = true;
    @SerializedName("Launch")
    public Boolean launch = true;
    /**
     * The Java name cannot be throw because that is a reserved word, so only the JSON key says
     * "Throw".
     */
    @SerializedName("Throw")
    public Boolean throwAttack = true;
    @SerializedName("Glider")
    public Boolean glider = true;
    @SerializedName("Downstrike")
    public Boolean downstrike = true;
    @SerializedName("PowerSwing")
    public Boolean powerSwing = true;
    @SerializedName("Cast Lightning")
    public Boolean castLightning = true;
    @SerializedName("Cast Lightning Strikes")
    public Boolean castLightningStrikes = true;
    @SerializedName("Thor Groundslam")
    public Boolean thorGroundslam = true;
    @SerializedName("Bifrost Tunnel")
    public Boolean bifrostTunnel = true;
    @SerializedName("Overcharged Mode")
    public Boolean overchargedMode = true;
    @SerializedName("Place Mjolnir")
    public Boolean placeMjolnir = true;

}
