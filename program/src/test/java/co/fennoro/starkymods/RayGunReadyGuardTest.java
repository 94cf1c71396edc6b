/*
 * Checks the charged-shot ready guard interaction, which answers with the Refresh root for a ready
 * player and with the Retry root otherwise. One player is taken through the cases in order: just
 * joined, 40 ticks later, 10 ticks after that, and then with the selection moved off the gun.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class RayGunReadyGuardTest {
    private static final String GUARD = "interact RayGun_Charged_Shot_Ready_Guard";

    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void readyPlayersRefreshTheShotAndOthersRetry() {
        host.run("join Alice", "give Weapon_RayGun_Starky 1 0");
        assertTrue(host.run(GUARD).contains("root Root_RayGun_Charged_Shot_Ready_Guard_Retry"), "spawn protection");
        assertTrue(host.run("tick 40", GUARD).contains("root Root_RayGun_Charged_Shot_Ready_Guard_Retry"), "just spawned");
        // With 50 ticks since joining the guard passes, so the spawn wait lies above 40 ticks and
        // at most 50.
        assertTrue(host.run("tick 10", GUARD).contains("root Root_RayGun_Charged_Shot_Refresh"));
        // Once slot 1 is selected the hand no longer holds the gun, so the guard sends the player
        // back to Retry.
        assertTrue(host.run("select 1", GUARD).contains("root Root_RayGun_Charged_Shot_Ready_Guard_Retry"), "nothing in hand");
    }
}
