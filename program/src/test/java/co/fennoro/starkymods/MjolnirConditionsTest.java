/*
 * Runs single interactions by name through the host and reads the state each one ends in. This
 * checks that conditions follow the state they read: held items, sprinting, left-hand items,
 * player count, PvP, stats, effects and game mode. Alice joins holding the hammer in hotbar slot
 * 0, with a Goat nearby. The tests share this host, and the first test adds Bob, so the order of
 * steps within a test matters.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MjolnirConditionsTest {
    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
        host.run("join Alice", "give Weapon_Mjolnir_Starky 1 0", "spawn Goat 3 64 0");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * A line passes unless its output reports state Failed. Asserting that some state line appears
     * first keeps a missing or misnamed interaction from counting as a pass.
     */
    private static boolean passes(String line) {
        String output = host.run(line);
        assertTrue(output.contains(" state "), output);
        return !output.contains("state Failed");
    }

    @Test
    void conditionsFollowTheStateTheyRead() {
        // Each negative check comes before the action that should flip it: sprinting is set only
        // after the sprint condition fails, and the caller item reaches the left hand only after
        // the left-hand check fails.
        assertTrue(passes("interact Mjolnir_Same_Held_Item_Condition"));
        assertFalse(passes("interact Mjolnir_Sprint_Condition_Java"));
        host.run("move sprinting");
        assertTrue(passes("interact Mjolnir_Sprint_Condition_Java"));
        assertFalse(passes("interact StarkyLeftHandCondition"));
        host.run("give Weapon_Mjolnir_Caller_Starky 1 left");
        assertTrue(passes("interact StarkyLeftHandCondition"));
        assertTrue(passes("interact StarkyItemConditionLeftHand {\"ItemId\": \"Weapon_Mjolnir_Caller_Starky\"}"));
        assertFalse(passes("interact StarkyItemConditionLeftHand {\"ItemId\": \"Weapon_Mjolnir_Starky\"}"));
        // A creature target passes the PvP burn check. The same check against a player fails
        // later, since PvP is off.
        assertTrue(passes("interact Mjolnir_Burn_PvP_Condition target Goat"));
        assertTrue(passes("interact Mjolnir_SinglePlayer_Condition_Java"));
        // A second player makes the single-player condition fail, and "as Alice" switches the
        // speaker back after Bob joins.
        host.run("join Bob", "as Alice");
        assertFalse(passes("interact Mjolnir_SinglePlayer_Condition_Java"));
        assertFalse(passes("interact Mjolnir_Burn_PvP_Condition target Bob"), "PvP is off");
    }

    @Test
    void changeStatSpendsOnlyWhatThereIsAndTheStatsConditionReadsIt() {
        // Trace with 80 energy: the cost check of 50 passes, and spending 50 leaves 30. The check
        // and a further spend of 50 then both fail. The no-fail spend takes only the 30 left,
        // ending at 0 of 200 rather than going negative.
        host.run("stat SignatureEnergy 80");
        assertTrue(passes("interact StarkyStatsCondition {\"Costs\": {\"SignatureEnergy\": 50}}"));
        assertTrue(passes("interact StarkyChangeStat {\"StatModifiers\": {\"SignatureEnergy\": -50}}"));
        assertFalse(passes("interact StarkyStatsCondition {\"Costs\": {\"SignatureEnergy\": 50}}"));
        assertFalse(passes("interact StarkyChangeStat {\"StatModifiers\": {\"SignatureEnergy\": -50}}"));
        assertTrue(passes("interact StarkyChangeStatNoFail {\"StatModifiers\": {\"SignatureEnergy\": -50}}"));
        assertTrue(host.run("show").contains("stat SignatureEnergy 0.0/200.0"));
    }

    @Test
    void invulnerabilityClearAndCompleteEffectRemovalTakeTheEffectAwayExceptInCreative() {
        // In Creative the clear leaves the invulnerability in place. After switching to Adventure,
        // the same clear removes it.
        host.run("effect Mjolnir_Invulnerability", "gamemode Creative", "interact InvulnerabilityClear");
        assertTrue(host.run("show").contains("effect Mjolnir_Invulnerability (invulnerable)"), "kept in Creative");
        host.run("gamemode Adventure", "interact InvulnerabilityClear");
        assertFalse(host.run("show").contains("[show] effect Mjolnir_Invulnerability"));
        // Complete removal takes off the effect named by EntityEffectId.
        host.run("effect Mjolnir_Overcharged_Effect", "interact Mjolnir_Remove_Effect_Complete_Java {\"EntityEffectId\": \"Mjolnir_Overcharged_Effect\"}");
        assertFalse(host.run("show").contains("[show] effect Mjolnir_Overcharged_Effect"));
    }
}
