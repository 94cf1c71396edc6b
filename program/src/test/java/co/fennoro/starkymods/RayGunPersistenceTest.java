/*
 * Checks that a RayGun's loaded ammo and the player's saved signature energy come back after
 * switching away from the gun, after a disconnect, and in a new process. Both processes use the
 * same TempDir, which is how the second one sees what the first saved.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each run is a host process of its own, so the second one starts from the saved file as a
 * restarted server would.
 */
class RayGunPersistenceTest {
    @TempDir
    static Path dir;

    @Test
    void signatureEnergyAndAmmoComeBackAfterASwapADisconnectAndARestart() throws Exception {
        // The ammo is loaded with RayGunReload and the energy is saved at 40. Selecting slot 1 and
        // zeroing the energy then selecting slot 0 again is the swap, and the two shows come
        // before and after the load interaction.
        String first = HostSession.runProcess(dir, "join Alice", "give Weapon_RayGun_Starky 1 0", "give Weapon_RayGun_Ammo 12", "interact RayGunReload",
                "stat SignatureEnergy 40", "interact RayGun_SignatureEnergy_Save_Java",
                "select 1", "stat SignatureEnergy 0", "select 0", "show", "interact RayGun_SignatureEnergy_Load_Java", "show",
                "give Weapon_RayGun_Ammo 300", "give Stone 4700", "leave Alice");
        // The first show reports the ammo at 0 after the swap, and the load brings it back to 12.
        assertTrue(first.contains("stat Ammo 0.0/30.0"), "lost in the swap: " + first);
        assertTrue(first.contains("stat SignatureEnergy 40.0/100.0"), first);
        assertTrue(first.contains("stat Ammo 12.0/30.0"), first);

        // The new process gives the gun again and runs only the load. Getting 40 energy and 12
        // ammo shows both values were stored in the shared directory, not held in memory.
        String second = HostSession.runProcess(dir, "join Alice", "give Weapon_RayGun_Starky 1 0", "interact RayGun_SignatureEnergy_Load_Java", "show");
        assertTrue(second.contains("stat SignatureEnergy 40.0/100.0"), second);
        assertTrue(second.contains("stat Ammo 12.0/30.0"), second);
    }
}
