/*
 * Drives one shared host session through the glider launch and the launch cleanup. Each test sends
 * text commands to HostSession.run and checks the returned transcript for lines tagged [show] or
 * [world]. The session and its temporary directory are static: they are created once before all
 * tests and the session is stopped after them. State left by one test, such as the acting player
 * or a movement mode, therefore carries into the next.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MjolnirLaunchGliderTest {
    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
        // Alice joins and gets one hammer; elsewhere in these tests the third argument of give is
        // the hotbar slot that select and show refer to.
        host.run("join Alice", "give Weapon_Mjolnir_Starky 1 0");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void theGliderLaunchPlaysGlideInTheAirAndRunOnLanding() {
        assertTrue(host.run("move gliding", "interact Mjolnir_Glider_Launch_Control_Java", "tick", "show")
                .contains("[show] animation Action Glide"));
        assertTrue(host.run("move onGround", "tick", "show").contains("[show] animation Action Run"));
        // Landed, the player is no longer followed: gliding again plays nothing new.
        assertTrue(host.run("move gliding", "tick", "show").contains("[show] animation Action Run"));
        // Leaves Alice landed, so later commands in the shared session start with her on the
        // ground.
        host.run("move onGround");
        // Gliding in an instance, the player is not lost while the default world ticks first.
        assertTrue(host.run("join Bob", "give Weapon_Mjolnir_Starky 1 0", "instance Glider_Cave", "move gliding",
                "interact Mjolnir_Glider_Launch_Control_Java", "tick", "show").contains("[show] animation Action Glide"));
        // After Bob joins, commands act for him; switching back keeps the other test acting on
        // Alice.
        host.run("as Alice");
    }

    @Test
    void theLaunchEffectIsRemovedOnTheFirstLandingAfterTakingOff() {
        String effect = "effect Mjolnir_Groundslam_Guard_Invulnerability";
        host.run(effect, "interact Mjolnir_Launch_Ground_Cleanup_Arm_Java {}",
                "interact Mjolnir_Launch_Ground_Cleanup_Arm_Java {\"EntityEffectId\": \"Mjolnir_Groundslam_Guard_Invulnerability\"}");
        // Still on the ground where it was armed: the effect stays.
        assertTrue(host.run("tick", "show").contains("[show] " + effect));
        // A plain move leaves the ground, and this take-off is what the cleanup waits for before a
        // landing counts.
        assertTrue(host.run("move", "tick", "show").contains("[show] " + effect));
        String landed = host.run("move onGround", "tick", "show");
        assertTrue(landed.contains("[world] " + effect + " removed"), landed);
        // The removal is checked twice: as a world event, and by the show listing no longer
        // holding the effect entry with its parenthesised detail.
        assertFalse(landed.contains("[show] " + effect + " ("), landed);
    }
}
