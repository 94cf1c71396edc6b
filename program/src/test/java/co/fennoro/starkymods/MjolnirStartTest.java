/*
 * Checks the results of plugin start-up on a fresh host. It looks at the config files written into
 * the plugin's data folder and at the generated item assets, which change with the plugins
 * reported as loaded. It also checks the interactions registered in the codec and the entity
 * systems registered in the store. A system property set before the host is created names extra
 * plugins for the host to report. It ends with commands a joined op runs to confirm the commands
 * and the held-item passive work.
 */
package co.fennoro.starkymods;

import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MjolnirStartTest {
    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        // Set before HostSession is created so start-up sees these plugins as loaded; entries are
        // group:name pairs separated by commas.
        System.setProperty("standin.plugins", "ExampleAuthor:EndlessLevelingCore,Config:Endgame&QoL");
        host = new HostSession(dir);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void startWritesConfigsAppliesTheLoadedPluginsProfilesAndRegistersEverything() throws Exception {
        // Files are written under mods/StarkyMjolnir inside the temporary directory.
        Path data = dir.resolve("mods/StarkyMjolnir");
        for (String file : new String[]{"mjolnirconfig.json", "mjolnircontrols.json", "mjolnirdamages.json", "mjolnircraft.json"}) {
            assertTrue(Files.exists(data.resolve(file)), file);
        }
        // The craft file names the workbench chosen because of the loaded plugins.
        assertTrue(Files.readString(data.resolve("mjolnircraft.json")).contains("\"Id\": \"Endgame_Workbench\""));
        String weapon = Files.readString(data.resolve("GeneratedAssets/Server/Item/Items/Weapon_Mjolnir_Starky.json"));
        // 800 is the amount written into the generated weapon asset with these plugins loaded.
        assertTrue(weapon.contains("\"Amount\": 800"), weapon);
        for (String id : new String[]{"Mjolnir_Throw_NEW", "Mjolnir_Call_NEW", "MjolnirConfigCheck", "Mjolnir_Set_Weather_Java",
                "Mjolnir_Bifrost_Area_Teleport_Java", "StarkyChangeStat", "InvulnerabilityClear", "ExitInstance"}) {
            assertTrue(Interaction.CODEC.has(id), id);
        }
        // Counts entity-store systems whose class sits in the interactions package with a Mjolnir
        // name prefix; exactly 12 are expected, so adding or removing such a system changes this
        // number.
        long systems = 0;
        for (ISystem<EntityStore> system : EntityStore.SYSTEMS) {
            systems += system.getClass().getName().startsWith("co.fennoro.starkymods.interactions.Mjolnir") ? 1 : 0;
        }
        assertEquals(12, systems);

        // An unknown-command reply would show if /mjolnircraft or /mjolnir were not registered;
        // two ticks with the hammer in hand start the passive spin root.
        String output = host.run("join Alice op", "/mjolnircraft", "/mjolnir", "give Weapon_Mjolnir_Starky 1 0", "tick 2", "show");
        assertFalse(output.contains("Unknown command"), output);
        assertTrue(output.contains("root Root_Mjolnir_Held_Passive_Spin_Internal"), output);
        // With these plugins loaded the SignatureEnergy maximum reads 900, where the other
        // sessions in these tests show 200.
        assertTrue(output.contains("stat SignatureEnergy 0.0/900.0"), output);
    }
}
