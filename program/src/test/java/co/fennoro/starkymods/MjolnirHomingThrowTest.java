/*
 * Follows homing throws by reading the projectile positions the host prints after a set number of
 * ticks, so the expected coordinates are the exact results of the homing steps. Bob and Carol are
 * placed at z 80 and z 40, away from Alice's targets near z 0, and each test spawns its own
 * target.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MjolnirHomingThrowTest {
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
    void anAltHammerHomesOnEachTargetInTurnThenFliesBackToItsOwner() throws Exception {
        // Alice throws the hammer and enables alt homing on the Zombie at x 10. A Hammer
        // projectile is then shot and marked as the alt homing projectile, and ten ticks bend it
        // toward the Zombie.
        host.run("join Alice", "give Weapon_Mjolnir_Starky 1 0", "select 0", "spawn Zombie 10 64 0", "spawn Skeleton 14 64 0",
                "interact Mjolnir_Throw_NEW", "interact Mjolnir_Throw_Homing_Enable_Alt target Zombie", "shoot Hammer 2 65 0 0 0 -20",
                "interact Mjolnir_Throw_Homing_Mark_Projectile_Alt from Hammer", "tick 10");
        assertTrue(host.run("show").contains("projectile Hammer Projectile at (8.02, 65.00, -0.81)"));
        // Hitting the Zombie through the route runs the full alt hit root, and the next ten ticks
        // carry the hammer on toward the Skeleton at x 14.
        assertTrue(host.run("interact Mjolnir_Throw_Homing_Impact_Alt_Route from Hammer target Zombie")
                .contains("root Root_Mjolnir_Throw_Hit_Alt_Full_Internal"));
        host.run("tick 10");
        assertTrue(host.run("show").contains("projectile Hammer Projectile at (14.62, 65.00, -0.04)"));
        // The last impact ends the chain. After the return ticks, a short sleep and one more tick,
        // the hammer is back in Alice's hotbar slot 0 and no projectile remains.
        host.run("interact Mjolnir_Throw_Homing_Impact_Alt from Hammer target Skeleton", "tick 25");
        Thread.sleep(100);
        host.run("tick");
        String shown = host.run("show");
        assertTrue(shown.contains("Hotbar 0 (held): Weapon_Mjolnir_Starky x1"), shown);
        assertFalse(shown.contains("projectile Hammer"), shown);
    }

    @Test
    void aLaunchedHomingThrowTurnsTowardItsTarget() {
        // A config projectile launched with homing on the Creeper at (10, 64, 83) bends toward it
        // from Bob's spot at (0, 64, 80).
        host.run("join Bob", "tp 0 64 80", "spawn Creeper 10 64 83", "interact Mjolnir_Throw_Homing_Enable target Creeper",
                "interact Mjolnir_Throw_Homing_Launch_Config_Projectile {\"Config\": \"Mjolnir_Throw_Config\"}", "tick 15");
        assertTrue(host.run("show").contains("projectile Mjolnir_Throw_Config at (11.15, 64.93, 85.41)"));
    }

    @Test
    void aMarkWithNoProjectileTripsTheFuse() {
        // Marking with no projectile trips the fuse, so the later launch flies without homing. Its
        // x stays 0 while the Spider is at x 10, and it moves from z 40 to z 25.
        host.run("join Carol", "tp 0 64 40", "spawn Spider 10 64 43", "interact Mjolnir_Throw_Homing_Enable target Spider",
                "interact Mjolnir_Throw_Homing_Mark_Projectile",
                "interact Mjolnir_Throw_Homing_Launch_Config_Projectile {\"Config\": \"Mjolnir_Throw_Config\"}", "tick 15");
        assertTrue(host.run("show").contains("projectile Mjolnir_Throw_Config at (0.00, 65.62, 25.00)"));
        // The alt mark with no projectile also leaves Carol's thrown hammer held in slot 0 rather
        // than lost.
        host.run("give Weapon_Mjolnir_Starky 1 0", "select 0", "interact Mjolnir_Throw_NEW", "interact Mjolnir_Throw_Homing_Enable_Alt",
                "interact Mjolnir_Throw_Homing_Mark_Projectile_Alt");
        assertTrue(host.run("show").contains("Hotbar 0 (held): Weapon_Mjolnir_Starky x1"));
    }
}
