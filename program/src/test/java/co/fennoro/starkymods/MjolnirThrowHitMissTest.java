/*
 * Exercises the routes run when a thrown hammer hits or misses. The session is set up once with
 * Alice, a zombie at (2,64,0), a Hammer projectile beside it and a Far projectile at (50,64,50).
 * Route results are read from the root names echoed in the output. The hit route remembers a
 * target it has already hit, so the order of calls in the first test matters: a first hit, a
 * repeated hit, a miss after a hit, then a plain miss.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MjolnirThrowHitMissTest {
    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
        // Bob stands near Alice; Alice joins last, so she is the acting player and the thrower of
        // both projectiles.
        host.run("join Bob", "tp 3 64 1", "join Alice", "spawn Zombie 2 64 0", "shoot Hammer 1 64 0", "shoot Far 50 64 50");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void aHitRoutesToTheFullRootOncePerTargetAndTheMissAfterItLeavesOutTheImpact() {
        assertTrue(host.run("interact Mjolnir_Throw_Hit_Route from Hammer target Zombie").contains("root Root_Mjolnir_Throw_Hit_Full_Internal"));
        // A second hit on the same zombie from the same projectile starts no root at all.
        assertFalse(host.run("interact Mjolnir_Throw_Hit_Route from Hammer target Zombie").contains("root"));
        // The first miss after a hit takes the after-hit root, which leaves out the impact; the
        // next miss is a plain miss.
        assertTrue(host.run("interact Mjolnir_Throw_Miss_Route from Hammer").contains("root Root_Mjolnir_Throw_Miss_After_Hit_Internal"));
        assertTrue(host.run("interact Mjolnir_Throw_Miss_Route from Hammer").contains("root Root_Mjolnir_Throw_Miss_Internal"));
        // The O variants keep their own record: Far's first hit gets the full O root, and its miss
        // then gets the after-hit O root.
        assertTrue(host.run("interact Mjolnir_Throw_Hit_O_Route from Far target Zombie").contains("root Root_Mjolnir_Throw_Hit_O_Full_Internal"));
        assertTrue(host.run("interact Mjolnir_Throw_Miss_O_Route from Far").contains("root Root_Mjolnir_Throw_Miss_After_Hit_O_Internal"));
    }

    @Test
    void inAnInstanceAHitLandsTwoDelayedDamageHitsAfterItsDelays() throws Exception {
        // Carol enters the crypt instance and a Bolt projectile hits a ghoul; no damage-only root
        // starts at the hit itself.
        String output = host.run("join Carol", "instance instance-mj_crypt", "spawn Ghoul 2 64 0", "shoot Bolt 1 64 0",
                "interact Mjolnir_Throw_Hit_Route from Bolt target Ghoul");
        assertFalse(output.contains("Damage_Only"), output);
        String delayed = host.runUntil("tick", "root Root_Mjolnir_Throw_Hit_Damage_Only_Internal");
        delayed += host.runUntil("tick", "root Root_Mjolnir_Throw_Hit_Damage_Only_Internal");
        // Splitting with limit -1 keeps trailing empty parts, so the piece count minus 1 is the
        // number of occurrences; for example "aXbX".split("X", -1) gives three pieces, that is 2
        // occurrences, the count required here.
        assertTrue(delayed.split("Damage_Only_Internal", -1).length - 1 == 2, delayed);
        // Switches back so the following tests act as Alice, not Carol.
        host.run("as Alice");
    }

    @Test
    void thePvpGuardMakesTheThrowerInvulnerable() throws Exception {
        // Alice threw Hammer, so the guard marks her invulnerable at once.
        assertTrue(host.run("interact Mjolnir_Throw_PvP_Guard from Hammer", "show").contains("Alice at (0.00, 64.00, 0.00), invulnerable"));
        Thread.sleep(700);
        host.run("tick");
        // Run by a creature, a still hammer's thrower is known only to its ProjectileComponent.
        assertTrue(host.run("as Zombie", "interact Mjolnir_Throw_PvP_Guard from Far", "as Alice", "show").contains("invulnerable"));
    }

    @Test
    void anImpactGivesSignatureEnergyOnlyWithATargetInReach() throws Exception {
        // Far is about 69 blocks from the zombie and gives nothing. Hammer lies one block from it,
        // so energy rises by 1, from 10 to 11.
        host.run("stat SignatureEnergy 10", "interact Mjolnir_Throw_Impact_SE_Java from Far", "interact Mjolnir_Throw_Impact_SE_Java from Hammer");
        assertTrue(host.runUntil("show", "stat SignatureEnergy 11.0/").contains("stat SignatureEnergy 11.0/"));
    }

    @Test
    void theImpactEffectIsShownAtTheProjectileWhichIsThenRemoved() {
        // The particle is placed at Far's position (50, 64, 50), not at the acting player.
        assertTrue(host.run("interact Mjolnir_Throw_Impact_FX_AtProjectile from Far")
                .contains("[world] particle Mjolnir_Lightning_Strike at (50.00, 64.00, 50.00)"));
        // A forced delay of 0 removes the Spent projectile without waiting.
        host.run("shoot Spent 5 64 5", "interact Mjolnir_Remove_Projectile_Safe {\"ForcedDelayMs\": 0} from Spent");
        assertFalse(host.run("show").contains("projectile Spent"));
        // Run with no projectile source, the removal still leaves Alice in the world.
        host.run("interact Mjolnir_Remove_Projectile_Safe {\"ForcedDelayMs\": 0}");
        assertTrue(host.run("show").contains("Alice at"));
    }
}
