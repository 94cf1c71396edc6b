/*
 * Checks the hammer's overcharged mode on one session shared by both tests. The first part is a
 * ready guard that refuses while the spawn is settling or when the hammer is not held. The second
 * is the mode's course: a status stat dropped to 0 brings the effect, then its visual pulse and
 * timed zaps, and the stat returns to 1 at the end. Because the session is shared, ticks, stats
 * and the selected slot left by one test are seen by the other.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MjolnirOverchargedTest {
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
    void theReadyGuardWaitsForTheSpawnToSettleAndAHeldItem() {
        // Sent before any tick in this test, the guard answers the player with the loading message
        // and starts no root.
        String early = host.run("interact Mjolnir_Overcharged_Ready_Guard");
        assertTrue(early.contains("[to Alice] The world/server is still loading. Try again in a second."), early);
        assertFalse(early.contains("root Root_Mjolnir_Overcharged"), early);
        // After 60 ticks the loading wait is over, but slot 1 holds nothing, so the guard still
        // starts no root. Only selecting slot 0, where the hammer was given, lets it start the
        // execute root.
        assertFalse(host.run("tick 60", "select 1", "interact Mjolnir_Overcharged_Ready_Guard").contains("root Root_Mjolnir_Overcharged"));
        assertTrue(host.run("select 0", "interact Mjolnir_Overcharged_Ready_Guard")
                .contains("root Root_Mjolnir_Overcharged_Ability_NoManaCondition_Execute"));
    }

    @Test
    void overchargedModeZapsForItsDurationThenEnds() throws Exception {
        // Outside the mode the visual pulse adds nothing.
        assertFalse(host.run("interact Mjolnir_Overcharged_Visual_Pulse").contains("effect"));

        // The status sync gives the overcharged effect to a player whose status drops below 1.
        host.run("stat MjolnirOverchargedStatus 0");
        // The sync acts on ticks, so the step ticks until the effect line appears; 180.0 s is the
        // duration reported with it.
        String synced = host.runUntil("tick", "effect Mjolnir_Overcharged_Effect added");
        assertTrue(synced.contains("[world] effect Mjolnir_Overcharged_Effect added for 180.0 s"), synced);
        String pulsed = host.run("interact Mjolnir_Overcharged_Visual_Pulse");
        assertTrue(pulsed.contains("effect Mjolnir_Overcharged_VIsual added") && pulsed.contains("effect Mjolnir_Overcharged_Sound added"), pulsed);

        // A goblin two blocks away meets an arm with a 0.5 s duration and 0.1 s pulses. Four ticks
        // bring a 20.0 damage hit and SignatureEnergy at 3.0.
        String zapped = host.run("spawn Goblin 2 64 0",
                "interact Mjolnir_Overcharged_Guard_Arm_Java {\"Duration\": 0.5, \"PulseInterval\": 0.1}", "tick 4", "show");
        assertTrue(zapped.contains("[world] Goblin took 20.0 damage"), zapped);
        assertTrue(zapped.contains("stat SignatureEnergy 3.0/"), zapped);

        // Ending the main effect also removes the visual and sound effects that the pulse added.
        String ended = host.runUntil("tick", "effect Mjolnir_Overcharged_Effect removed");
        assertTrue(ended.contains("effect Mjolnir_Overcharged_VIsual removed") && ended.contains("effect Mjolnir_Overcharged_Sound removed"), ended);
        // Ten more ticks let the status stat return to 1.0, with no overcharged effect left in
        // show.
        String after = host.run("tick 10", "show");
        assertTrue(after.contains("stat MjolnirOverchargedStatus 1.0/1.0"), after);
        assertFalse(after.contains("[show] effect Mjolnir_Overcharged"), after);
    }
}
