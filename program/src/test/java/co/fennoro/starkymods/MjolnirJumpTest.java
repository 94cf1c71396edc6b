/*
 * Checks the jump hit and jump spin guards on Alice holding the hammer: which internal root each
 * guard picks, and how long a spin chain blocks a new start.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class MjolnirJumpTest {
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
    void theJumpHitRunsTheOverchargedRootWhileOvercharged() {
        // Setting MjolnirOverchargedStatus to 0 switches the guard to the O root. The stat is set
        // to 1 at the end, so the other test on the shared host starts from that value.
        assertTrue(host.run("interact Mjolnir_Jump_Hit_OSC_Cooldown_Guard").contains("root Root_Mjolnir_Jump_Hit_Internal"));
        assertTrue(host.run("stat MjolnirOverchargedStatus 0", "interact Mjolnir_Jump_Hit_OSC_Cooldown_Guard")
                .contains("root Root_Mjolnir_Jump_Hit_O_Internal"));
        host.run("stat MjolnirOverchargedStatus 1");
    }

    @Test
    void aJumpSpinChainRunsOnceThenCoolsDownForTwoSeconds() throws Exception {
        // Trace: Next fails before any start, and a start runs the plain spin and blocks the O
        // start. Next then passes for the plain chain only, and a second start fails during the
        // cooldown. Polling the O start every 100 ms lets it through once the cooldown passes.
        assertTrue(host.run("interact Mjolnir_Jump_Spin_Next_Guard").contains("state Failed"));
        assertTrue(host.run("interact Mjolnir_Jump_Spin_Start_Guard").contains("state NotFinished\n[host] root Root_Mjolnir_Jump_Spin_Internal"));
        assertTrue(host.run("interact Mjolnir_Jump_Spin_O_Start_Guard").contains("state Failed"));
        assertTrue(host.run("interact Mjolnir_Jump_Spin_Next_Guard").contains("state NotFinished"));
        assertTrue(host.run("interact Mjolnir_Jump_Spin_O_Next_Guard").contains("state Failed"));
        assertTrue(host.run("interact Mjolnir_Jump_Spin_Start_Guard").contains("state Failed"));
        assertTrue(host.runUntil("interact Mjolnir_Jump_Spin_O_Start_Guard", "state NotFinished")
                .contains("root Root_Mjolnir_Jump_Spin_O_Internal"));
    }
}
