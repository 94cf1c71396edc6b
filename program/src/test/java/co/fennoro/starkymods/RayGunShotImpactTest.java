/*
 * Checks the server interactions a RayGun shot runs: the explosion's damage, the short PvP guard,
 * where the impact effect appears, and the signature energy reward. One scene is set up once and
 * shared by all four tests. Bob stands at (3, 64, 1) and Alice at the origin. A Zombie is at (2,
 * 64, 0), the shot Shot at (1, 64, 0) near everyone, and FarShot at (50, 64, 50), away from
 * everyone.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RayGunShotImpactTest {
    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
        // Alice joins last, so she is the acting player when both shots are fired and owns them.
        host.run("join Bob", "tp 3 64 1", "join Alice", "spawn Zombie 2 64 0", "shoot Shot 1 64 0", "shoot FarShot 50 64 50");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void theExplosionHurtsThoseAroundButNotTheShooter() {
        // With a 4-block radius around (1, 64, 0), the Zombie 1 block away takes 15.0 of the 20
        // damage. Bob, about 2.24 blocks away, is also hit, and Alice, the shot's owner, is not.
        String output = host.run("interact RayGun_Owner_Safe_Explode {\"Config\": {\"EntityDamage\": 20, \"EntityDamageRadius\": 4}} from Shot");
        assertTrue(output.contains("[world] Zombie took 15.0 damage"), output);
        assertTrue(output.contains("[world] Bob took"), output);
        assertFalse(output.contains("Alice took"), output);
    }

    @Test
    void thePvpGuardProtectsTheShooterAndPlayersNearForAMoment() throws Exception {
        // The guard makes Alice, the shooter, and Bob, who is nearby, invulnerable.
        assertTrue(host.run("interact RayGun_Shot_PvP_Guard from Shot", "show").contains("Alice at (0.00, 64.00, 0.00), invulnerable"));
        assertTrue(host.run("as Bob", "show").contains("invulnerable"));
        Thread.sleep(700);
        host.run("tick");
        // After 700 ms and a tick the flag is gone, so the guard lasts under 0.7 s.
        assertFalse(host.run("show").contains("invulnerable"));
        // Run by a creature, far from anyone, a still shot's shooter is known only to its
        // ProjectileComponent.
        assertTrue(host.run("as Zombie", "interact RayGun_Shot_PvP_Guard from FarShot", "as Alice", "show").contains("invulnerable"));
        // This wait lets the second guard run out, so a later test does not find Alice still
        // invulnerable.
        Thread.sleep(700);
        host.run("tick");
    }

    @Test
    void theImpactEffectIsShownWhereTheProjectileIs() {
        // The particle appears at the shot's own position, (1.00, 64.00, 0.00), not at a nearby
        // entity.
        assertTrue(host.run("interact RayGun_Impact_FX_AtProjectile from Shot")
                .contains("[world] particle ChargedOrbImpact at (1.00, 64.00, 0.00)"));
    }

    @Test
    void aShotGivesSignatureEnergyOnlyWithATargetInReach() {
        // Selecting Alice makes her the acting player whatever test ran before. FarShot has nobody
        // in reach, so her energy stays at 10.
        host.run("as Alice", "stat SignatureEnergy 10", "interact RayGun_Shot2_Miss_SE_Java from FarShot");
        assertTrue(host.run("show").contains("stat SignatureEnergy 10.0/100.0"));
        host.run("interact RayGun_Shot2_Miss_SE_Java from Shot");
        // From Shot, with the Zombie and Bob in reach, the energy rises by 1, from 10 to 11.
        assertTrue(host.run("show").contains("stat SignatureEnergy 11.0/100.0"));
    }
}
