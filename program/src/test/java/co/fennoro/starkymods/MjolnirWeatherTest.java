/*
 * Checks the weather interactions and the damage bonus they give. The session has Alice holding
 * the hammer and a goat five blocks away at z=-5. A thunderstorm set through the hammer is
 * announced as a 10% bonus. The damage tests compare explosion and guard-zap damage under a storm,
 * under rain and in clear weather. Weather set in one test stays in the shared world, so each
 * damage test removes it at the end.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class MjolnirWeatherTest {
    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
        // The goat at (0,64,-5) is the lightning target and the entity that must lie ahead of
        // Alice for the strike condition.
        host.run("join Alice", "give Weapon_Mjolnir_Starky 1 0", "spawn Goat 0 64 -5");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void setWeatherChangesTheSkyRemoveWeatherRestoresItAndTheStormIsAnnounced() throws Exception {
        assertTrue(host.run("interact Mjolnir_Set_Weather_Java {\"WeatherId\": \"Thunderstorm\"}", "show").contains("weather Thunderstorm"));
        // The announcement comes on a later tick, so ticks run in steps of 8 until it appears.
        assertTrue(host.runUntil("tick 8", "storm, Mjolnir will get a 10% bonus").contains("10% bonus"));
        assertTrue(host.run("interact Mjolnir_Remove_Weather_Java", "show").contains("world default, weather Clear"));
        // An unknown weather id changes nothing, leaving the sky Clear as restored above.
        assertTrue(host.run("interact Mjolnir_Set_Weather_Java {\"WeatherId\": \"NoSuchWeather\"}", "show").contains("weather Clear"));
    }

    @Test
    void randomLightningStrikesTheTargetAndTheStrikeConditionNeedsATargetAheadAndNoCooldown() {
        assertTrue(host.run("interact Mjolnir_Random_Lightning_Java {\"Entity\": \"Target\"} target Goat")
                .contains("particle Mjolnir_Lightning_Strike at (0.00, 64.00, -5.00)"));
        // At z=-10 the goat at z=-5 is behind Alice, as the message says, so the condition fails.
        host.run("tp 0 64 -10");
        assertTrue(host.run("interact Mjolnir_LightningStrike_Target_Condition").contains("state Failed"), "goat behind");
        host.run("tp 0 64 0");
        // Back at the origin the goat is ahead and the condition passes; the call right after
        // fails because the pass started a cooldown.
        assertTrue(host.run("interact Mjolnir_LightningStrike_Target_Condition").contains("state NotFinished"));
        assertTrue(host.run("interact Mjolnir_LightningStrike_Target_Condition").contains("state Failed"), "cooldown");
    }

    @Test
    void aStormAddsTenPercentToTheDamageOfAPlayerWithMjolnir() {
        // An explosion of 20 with radius 4 from a Shot projectile one block from the zombie deals
        // 15.0 in clear weather.
        String explode = "interact Mjolnir_Owner_Safe_Explode {\"Config\": {\"EntityDamage\": 20, \"EntityDamageRadius\": 4}} from Shot";
        host.run("spawn Zombie 12 64 0", "shoot Shot 11 64 0", "interact Mjolnir_Set_Weather_Java {\"WeatherId\": \"Thunderstorm\"}");
        // In a storm: 15.0 × 1.1 = 16.5.
        assertTrue(host.run(explode).contains("Zombie took 16.5 damage"));
        host.run("interact Mjolnir_Remove_Weather_Java");
        assertTrue(host.run(explode).contains("Zombie took 15.0 damage"));
    }

    @Test
    void bothGuardZapsOfTwentyTakeTheWeatherBonusOnce() throws Exception {
        // The status is dropped to 0 and ticked until the overcharged effect is added, before any
        // zap is armed.
        host.run("spawn Troll 2 64 0", "stat MjolnirOverchargedStatus 0");
        host.runUntil("tick", "effect Mjolnir_Overcharged_Effect added");
        // Each pair gives a weather and the damage both zaps against the troll must show. A storm
        // gives 20 × 1.1 = 22.0, and rain gives 20 × 1.05 = 21.0. Taking the bonus once means
        // 22.0, not the 24.2 of applying it twice.
        for (String[] weather : new String[][] {{"Thunderstorm", "22.0"}, {"Rain", "21.0"}}) {
            host.run("interact Mjolnir_Set_Weather_Java {\"WeatherId\": \"" + weather[0] + "\"}", "tick 8");
            String slam = host.run("interact Mjolnir_Groundslam_Guard_Arm_Java {\"Duration\": 0.5}", "tick 10");
            assertTrue(slam.contains("Troll took " + weather[1] + " damage"), slam);
            String zap = host.run("interact Mjolnir_Overcharged_Guard_Arm_Java {\"Duration\": 0.5, \"PulseInterval\": 0.1}", "tick 4");
            assertTrue(zap.contains("Troll took " + weather[1] + " damage"), zap);
        }
        // Clears the storm or rain so it does not carry into other tests on the shared world.
        host.run("interact Mjolnir_Remove_Weather_Java");
    }
}
