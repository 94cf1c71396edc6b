/*
 * Covers reactions to joining, disconnecting and dealing damage on one shared session. An
 * updates.json announcing version 1.7.0 is written into the temporary directory before the host
 * starts, so the join check can find a newer release. Damage is dealt through an explode
 * interaction run from a projectile named Hammer.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MjolnirPlayerEventsTest {
    /**
     * A 15 damage explosion with radius 3 and falloff 1, run from the Hammer projectile; the wolf
     * one block from it takes 10 in the checks below.
     */
    private static final String EXPLODE = "interact Mjolnir_Owner_Safe_Explode "
            + "{\"Config\": {\"DamageEntities\": true, \"EntityDamage\": 15, \"EntityDamageRadius\": 3, \"EntityDamageFalloff\": 1}} from Hammer";

    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        // Written before the host is created, so it is already present when the host starts.
        Files.writeString(dir.resolve("updates.json"), "{\"StarkyMjolnir\": \"1.7.0\"}");
        host = new HostSession(dir);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void readyOpsAreToldOfANewerMjolnirAndLingeringOverchargeIsEndedAfterFiveSeconds() throws Exception {
        // Only Alice is an op; Bob joins first and must receive no notice.
        String output = host.run("join Bob", "join Alice op", "stat MjolnirOverchargedStatus 0");
        output += host.runUntil("tick", "A new version");
        assertTrue(output.contains("[to Alice] [Mjolnir] A new version is available: 1.7.0 (this server runs 1.6.3)."), output);
        assertFalse(output.contains("[to Bob] [Mjolnir]"), output);

        // Real time passes here, not ticks, since the lingering overcharge is ended by time;
        // runUntil then polls show for the status back at 1.0.
        Thread.sleep(4000);
        assertTrue(host.runUntil("show", "stat MjolnirOverchargedStatus 1.0/1.0").contains("stat MjolnirOverchargedStatus 1.0/1.0"));
    }

    @Test
    void disconnectEndsAnActiveOverchargedMode() throws Exception {
        // A 30 s overcharge is long enough that, within this test, only the disconnect ends it.
        host.run("join Carol", "give Weapon_Mjolnir_Starky 1 0", "stat MjolnirOverchargedStatus 0",
                "interact Mjolnir_Overcharged_Guard_Arm_Java {\"Duration\": 30}");
        assertTrue(host.runUntil("tick", "effect Mjolnir_Overcharged_Effect added").contains("effect Mjolnir_Overcharged_Effect added"));
        // The status is set back to 1 before Carol leaves, and the removal line comes with the
        // leave.
        String output = host.run("stat MjolnirOverchargedStatus 1", "leave Carol");
        assertTrue(output.contains("effect Mjolnir_Overcharged_Effect removed"), output);
    }

    @Test
    void damageDealtWhileHoldingMjolnirShowsCyanTextToTheAttacker() {
        // The same explosion runs twice: first with the hammer held in slot 0, then after
        // selecting slot 1, which holds nothing.
        String output = host.run("join Dave", "give Weapon_Mjolnir_Starky 1 0", "spawn Wolf 2 64 0", "shoot Hammer 1 64 0", EXPLODE,
                "select 1", EXPLODE);
        assertTrue(output.contains("combat text \"10\" colour #00ffff"), output);
        // The second hit shows the plain text with no colour, since the hammer is no longer held.
        assertTrue(output.contains("combat text \"10\"\n"), output);
    }
}
