/*
 * Places a healing stand, activates it as Alice and checks that her health rises by 2 every 31
 * ticks. The healing stops only when Alice deactivates it herself; Bob's attempt changes nothing.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class MjolnirStandHealingTest {
    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
        // Alice, the last to join, activates the stand and so becomes its owner.
        host.run("join Bob", "join Alice", "block 2 64 0 Mjolnir_Stand_Starky", "interact Mjolnir_Stand_Healing_Activate block 2 63 0");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void placedStandHealsNearbyPlayersUntilItsOwnerTakesItBack() {
        assertTrue(host.run("stat Health 50", "tick 31", "show").contains("stat Health 52.0/100.0"));
        // Bob is not the owner, so his deactivation leaves healing on, and another 31 ticks add 2
        // more health.
        host.run("as Bob", "interact Mjolnir_Stand_Healing_Deactivate_IfOwner block 2 64 0", "as Alice");
        assertTrue(host.run("tick 31", "show").contains("stat Health 54.0/100.0"), "a stranger stopped the stand");
        host.run("interact Mjolnir_Stand_Healing_Deactivate_IfOwner block 2 64 0");
        // After Alice's own deactivation, health stays at 54.
        assertTrue(host.run("tick 31", "show").contains("stat Health 54.0/100.0"));
    }
}
