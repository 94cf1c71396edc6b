/*
 * Checks the ray gun's reload and unreload, which move ammo items between the inventory and an
 * Ammo stat capped at 30.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class RayGunAmmoTest {
    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
        host.run("join Alice", "give Weapon_RayGun_Starky 1 0");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void reloadLoadsAmmoItemsUpToTheMaxAndUnreloadGivesThemBack() {
        // With no ammo items in the inventory, reload fails.
        assertTrue(host.run("interact RayGunReload").contains("RayGunReload state Failed"));

        // From 50 items the reload takes 30 to fill the stat and leaves 20; a second reload then
        // fails because the stat is full.
        String loaded = host.run("give Weapon_RayGun_Ammo 50", "interact RayGunReload", "show");
        assertTrue(loaded.contains("RayGunReload state NotFinished"), loaded);
        assertTrue(loaded.contains("stat Ammo 30.0/30.0"), loaded);
        assertTrue(loaded.contains("Weapon_RayGun_Ammo x20"), loaded);
        assertTrue(host.run("interact RayGunReload").contains("RayGunReload state Failed"));

        // Every slot full: what does not fit is dropped at the player.
        String unloaded = host.run("give Weapon_RayGun_Ammo 280", "give Stone 4700", "interact RayGunUnreload", "show");
        // Unreload empties the stat. The inventory is filled with 280 ammo and 4700 stone, so the
        // 30 returned items find no room and are dropped at the player.
        assertTrue(unloaded.contains("stat Ammo 0.0/30.0"), unloaded);
        assertTrue(unloaded.contains("dropped Weapon_RayGun_Ammo x30"), unloaded);
    }
}
