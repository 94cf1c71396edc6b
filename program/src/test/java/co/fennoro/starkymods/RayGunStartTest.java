/*
 * Checks what starting the plugin on a fresh host leaves behind: both config files, a generated
 * weapon item asset with the default durability of 500 and projectile damage of 20, every listed
 * interaction id registered in the interaction codec, and both commands working. The generated
 * item values are read from the file on disk, so they show what the defaults produce.
 */
package co.fennoro.starkymods;

import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RayGunStartTest {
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
    void startWritesConfigsGeneratesAssetsAndRegistersEverything() throws Exception {
        Path data = dir.resolve("mods/StarkyRayGun");
        assertTrue(Files.exists(data.resolve("rayguncraft.json")));
        assertTrue(Files.exists(data.resolve("raygundamages.json")));
        String weapon = Files.readString(data.resolve("GeneratedAssets/Server/Item/Items/Weapon_RayGun_Starky.json"));
        assertTrue(weapon.contains("\"MaxDurability\": 500"), weapon);
        assertTrue(weapon.contains("\"Projectile\": 20.0"), weapon);
        for (String id : new String[]{"RayGunPluginPresentCondition", "RayGun_Shot2_Miss_SE_Java", "RayGun_Impact_FX_AtProjectile",
                "RayGun_Shot_PvP_Guard", "RayGun_Owner_Safe_Explode", "RayGun_SignatureEnergy_Save_Java", "RayGun_SignatureEnergy_Load_Java",
                "RayGunReload", "RayGunUnreload", "RayGun_Charged_Shot_Ready_Guard", "StarkyItemCondition"}) {
            // A missing registration fails with the id as the message.
            assertTrue(Interaction.CODEC.has(id), id);
        }

        // Both commands must be known to the server. The op's toggles leave no trace here beyond
        // that, as only the command output is checked.
        String output = host.run("join Alice op", "/rayguncraft", "/raygunammocraft", "give Weapon_RayGun_Starky 1 0", "show");
        assertFalse(output.contains("Unknown command"), output);
        assertTrue(output.contains("Weapon_RayGun_Starky x1 (durability 500.0/500.0)"), output);
        // A newly given gun starts at full durability with empty ammo out of 30.
        assertTrue(output.contains("stat Ammo 0.0/30.0"), output);
    }
}
