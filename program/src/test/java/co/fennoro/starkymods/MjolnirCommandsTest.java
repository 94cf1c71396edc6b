/*
 * Drives the Mjolnir chat commands and the settings page through a host running in a temporary
 * folder, then reads the JSON files the mod writes under mods/StarkyMjolnir to confirm that each
 * change is kept. Alice joins as an operator and Bob as a plain player. All tests share one host,
 * so state carries from one test to the next. The craft toggle test flips the setting twice and
 * leaves it enabled as it found it.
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

class MjolnirCommandsTest {
    @TempDir
    static Path dir;
    static HostSession host;
    /**
     * Folder of the mod's saved settings; every file assertion resolves against it.
     */
    static Path data;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
        data = dir.resolve("mods/StarkyMjolnir");
        // Both players join once before any test; later "as" lines pick who speaks.
        host.run("join Alice op", "join Bob");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void mjolnircraftTogglesCraftingForOpsOnlyAndSavesIt() throws Exception {
        // Bob is refused for lacking OP and the console for not being a player, so the saved
        // toggle must still read true before Alice changes it.
        String refused = host.run("as Bob", "/mjolnircraft", "console mjolnircraft");
        assertTrue(refused.contains("[to Bob] You must be OP to use this command."), refused);
        assertTrue(refused.contains("[console] Only players can use this command."), refused);
        assertTrue(Files.readString(data.resolve("mjolnirconfig.json")).contains("\"Allow Mjolnir Crafting\": true"));

        // The first toggle disables crafting and writes false. The second, still spoken by Alice
        // because the last "as" holds across run calls, turns it back on.
        assertTrue(host.run("as Alice", "/mjolnircraft").contains("[to Alice] Mjolnir Craft Disabled"));
        assertTrue(Files.readString(data.resolve("mjolnirconfig.json")).contains("\"Allow Mjolnir Crafting\": false"));
        assertTrue(host.run("/mjolnircraft").contains("[to Alice] Mjolnir Craft Enabled"));
    }

    @Test
    void mjolnirOpensTheViewerForPlayersAndTheSettingsEditorOnlyForOps() {
        // Bob cannot use the settings command but can open the viewer page, and his attempted edit
        // there is refused because that page is read-only.
        String bob = host.run("as Bob", "/mjolnirmodsettings", "/mjolnir", "ui set Damages.Throw 40");
        assertTrue(bob.contains("[to Bob] You must be OP to use this command."), bob);
        assertTrue(bob.contains("page MjolnirConfigEditorPage for Bob opened"), bob);
        assertTrue(bob.contains("[to Bob] This page is read-only."), bob);
    }

    @Test
    void theEditorSavesAValidEditToTheFilesAndAppliesItAndRefusesAnInvalidOne() throws Exception {
        // A word where a number is needed and a key name the control field does not accept are
        // both rejected with a message naming the field.
        String refused = host.run("as Alice", "/mjolnir", "ui set Damages.Throw many", "ui set Controls.Throw Jump");
        assertTrue(refused.contains("page MjolnirConfigEditorPage for Alice opened"), refused);
        assertTrue(refused.contains("[to Alice] Damages.Throw must be"), refused);
        assertTrue(refused.contains("[to Alice] Controls.Throw must be"), refused);

        // One save writes each edited value to its own file: damages to mjolnirdamages.json and
        // attack toggles to mjolnirconfig.json. The throw damage is also carried into the
        // generated interaction asset as its Physical amount.
        String saved = host.run("ui set Damages.Throw 40", "ui set Attacks.Bifrost Tunnel false", "ui save", "ui show");
        assertTrue(saved.contains("[to Alice] Mjolnir settings saved."), saved);
        assertTrue(saved.contains("[ui] Damages.Throw: 40.0"), saved);
        assertTrue(Files.readString(data.resolve("mjolnirdamages.json")).contains("\"Throw\": 40.0"));
        assertTrue(Files.readString(data.resolve("mjolnirconfig.json")).contains("\"Bifrost Tunnel\": false"));
        assertTrue(Files.readString(data.resolve("GeneratedAssets/Server/Item/Interactions/Mjolnir_Throw_Damage.json")).contains("\"Physical\": 40.0"));
        // With Bifrost Tunnel now off, the generated rune recipe no longer crafts.
        assertFalse(host.run("packet craft Rune_Bifrost_Starky_Recipe_Generated_0").contains("Crafted"));
    }
}
