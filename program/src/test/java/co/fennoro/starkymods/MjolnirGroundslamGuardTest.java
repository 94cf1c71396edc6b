/*
 * Arms the Groundslam guard for Alice and ticks the world to see whom it strikes. Bob stands at
 * (1, 64, 1), a Goblin at x 2 and a FarGoblin at x 9, so the setup holds one creature inside the
 * radius, one outside it and one other player.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MjolnirGroundslamGuardTest {
    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
        host.run("join Bob", "tp 1 64 1", "join Alice", "give Weapon_Mjolnir_Starky 1 0", "spawn Goblin 2 64 0", "spawn FarGoblin 9 64 0");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void theArmedGuardStrikesTheNearestCreatureThenEndsAndClearsTheOwnersProtection() throws Exception {
        // Alice is given the guard invulnerability before arming, so the test can see it taken
        // away when the 0.5 duration ends.
        host.run("effect Mjolnir_Groundslam_Guard_Invulnerability", "interact Mjolnir_Groundslam_Guard_Arm_Java {\"Duration\": 0.5}");
        // Within ten ticks the Goblin at x 2 is struck once, with the impact placed at y 65, one
        // above the y 64 it was spawned at.
        String struck = host.run("tick 10");
        assertTrue(struck.contains("[world] particle Mjolnir_Groundslam_Guard_Impact at (2.00, 65.00, 0.00)"), struck);
        assertTrue(struck.contains("[world] Goblin took 20.0 damage"), struck);
        // The owner, a player while PvP is off, and a creature out of the radius are spared.
        assertFalse(struck.contains("Alice took") || struck.contains("Bob took") || struck.contains("FarGoblin took"), struck);

        // The duration ends on a later tick, so the test polls single ticks until the removal line
        // appears.
        String ended = host.runUntil("tick", "effect Mjolnir_Groundslam_Guard_Invulnerability removed");
        assertTrue(ended.contains("effect Mjolnir_Groundslam_Guard_Invulnerability removed"), ended);
    }
}
