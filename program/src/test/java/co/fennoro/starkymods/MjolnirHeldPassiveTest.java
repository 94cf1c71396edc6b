/*
 * Checks what holding the hammer gives Alice over time. The held pulse heals her, a world tick
 * regenerates mana and starts the held spin, and the charging spin runs only inside the charging
 * launch chain.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MjolnirHeldPassiveTest {
    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
        host.run("join Alice", "give Weapon_Mjolnir_Starky 1 0");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void heldPulseHealsOncePerSecondAndTheTickRegeneratesMana() {
        // Two pulses are sent back to back within one second, so per the test's name only one may
        // heal: health set to 50 must read 52.5 afterwards.
        host.run("stat Health 50", "interact Mjolnir_Held_Passive_Pulse", "interact Mjolnir_Held_Passive_Pulse");
        String ticked = host.run("stat Mana 10", "tick", "show");
        assertTrue(ticked.contains("stat Health 52.5/100.0"), ticked);
        assertTrue(ticked.contains("stat Mana 13.4/100.0"), ticked);
        assertTrue(ticked.contains("root Root_Mjolnir_Held_Passive_Spin_Internal"), ticked);
    }

    @Test
    void chargingSpinLoopSpinsOnlyWhileTheLaunchIsCharging() {
        // Run on its own, the loop stays NotFinished but spins nothing. Inside the charging launch
        // chain it starts the spin root.
        String output = host.run("interact Mjolnir_Charging_Spin_Loop");
        assertTrue(output.contains("state NotFinished"), output);
        assertFalse(output.contains("root "), output);
        assertTrue(host.run("chain Root_Mjolnir_Primary_Launch_Charging").contains("[world] root Root_Mjolnir_Charging_Spin"));
    }
}
