/*
 * Checks that once both RayGun crafts are switched off, craft packets from a non-op are dropped
 * with a rate-limited message, while an op can still craft both items. One host is shared by the
 * two tests and set up once. Every command runs as the player who joined or was selected last, and
 * that player is Bob after setup. The op test switches back to Bob at its end, so the refusal test
 * acts as Bob in either run order.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RayGunCraftGateTest {
    /**
     * Raw craft packets naming the generated recipe ids, so the gate is exercised on the packet
     * path rather than through a command.
     */
    private static final String WEAPON = "packet craft Weapon_RayGun_Starky_Recipe_Generated_0";
    private static final String AMMO = "packet craft Weapon_RayGun_Ammo_Recipe_Generated_0";

    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
        // On a fresh host each toggle switches its craft from allowed to disabled, as
        // RayGunCraftToggleTest shows. Bob joins last, so the later give commands and the tests
        // act as him.
        host.run("join Alice op", "/rayguncraft", "/raygunammocraft", "join Bob", "give Ingredient_Bar_Iron 40", "give Ingredient_Bar_Gold 10");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void blockedCraftsAreRefusedForNonOpsWithACooldownOnTheMessage() {
        String first = host.run(WEAPON);
        assertTrue(first.contains("The server dropped"), first);
        assertTrue(first.contains("[to Bob] RayGun crafting is currently disabled."), first);
        // Within 2 s the two craft messages share one cooldown, so nothing more is said.
        String again = host.run(AMMO);
        assertTrue(again.contains("The server dropped"), again);
        assertFalse(again.contains("[to Bob]"), again);

        // An unrelated recipe passes the gate and fails only in the normal lookup, because no
        // recipe of that name exists.
        String other = host.run("packet craft Some_Other_Recipe");
        assertTrue(other.contains("No recipe Some_Other_Recipe"), other);
    }

    @Test
    void opsCraftWhileBlocked() {
        // Alice is given her own bars before crafting, and the final "as Bob" hands the session
        // back to the non-op.
        String output = host.run("as Alice", "give Ingredient_Bar_Iron 20", "give Ingredient_Bar_Gold 10", WEAPON, AMMO, "as Bob");
        assertTrue(output.contains("Crafted Weapon_RayGun_Starky x1"), output);
        assertTrue(output.contains("Crafted Weapon_RayGun_Ammo x20"), output);
    }
}
