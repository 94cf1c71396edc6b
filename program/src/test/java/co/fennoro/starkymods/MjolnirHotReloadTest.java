/*
 * Edits the mod's JSON files from outside while the host runs, and checks that each change is
 * reloaded and reported to the operator. The tests run in a fixed order and build on each other:
 * test 3 crafts with the quantity it edited, and the last test stops the host, so no teardown
 * method is declared. Reload messages are read from the output of a craft packet for Nothing,
 * repeated until the message shows up.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MjolnirHotReloadTest {
    /**
     * Craft packet for no recipe, sent only so that its output carries any pending reload message.
     */
    private static final String PACKET = "packet craft Nothing";

    @TempDir
    static Path dir;
    static HostSession host;
    static Path data;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
        data = dir.resolve("mods/StarkyMjolnir");
        // The 40 iron and 40 gold cover the recipe crafted in test 3 after its iron quantity drops
        // to 3.
        host.run("join Alice op", "give Ingredient_Bar_Iron 40", "give Ingredient_Bar_Gold 40");
    }

    /**
     * Fails the test if the text to replace is not in the file, so a changed default cannot turn
     * an edit into a silent no-op.
     */
    private static void edit(String file, String from, String to) throws Exception {
        Path path = data.resolve(file);
        String text = Files.readString(path);
        assertTrue(text.contains(from), text);
        Files.writeString(path, text.replace(from, to));
    }

    @Test
    @Order(1)
    void theOwnWriteOfTheCraftToggleIsNotReloaded() throws Exception {
        // Two toggles leave the setting as it was. The wait gives the watcher time to see the
        // writes, and the mod's own writes must not be reported as reloads.
        host.run("/mjolnircraft", "/mjolnircraft");
        Thread.sleep(300);
        assertFalse(host.run(PACKET, PACKET).contains("Reloaded"));
    }

    @Test
    @Order(2)
    void anOutsideMainConfigEditTurnsARuneOff() throws Exception {
        edit("mjolnirconfig.json", "\"Bifrost Tunnel\": true", "\"Bifrost Tunnel\": false");
        assertTrue(host.runUntil(PACKET, "Reloaded").contains("[to Alice] [Mjolnir] Reloaded mjolnirconfig.json."));
        // With Bifrost Tunnel off, crafting the rune is refused with the disabled message.
        assertTrue(host.run("packet craft Rune_Bifrost_Starky_Recipe_Generated_0").contains("This Mjolnir runestone is disabled"));
    }

    @Test
    @Order(3)
    void anOutsideCraftEditChangesTheRecipeAndABrokenOneKeepsTheLastGood() throws Exception {
        edit("mjolnircraft.json", "\"Quantity\": 15", "\"Quantity\": 3");
        assertTrue(host.runUntil(PACKET, "Reloaded").contains("[to Alice] [Mjolnir] Reloaded mjolnircraft.json."));

        // A file that cannot be parsed is reported, and the last good recipe stays in use: the
        // craft takes the edited 3 iron, with gold still at 10.
        Files.writeString(data.resolve("mjolnircraft.json"), "{ \"Mjolnir Recipe\": [ broken");
        assertTrue(host.runUntil(PACKET, "could not be read").contains("mjolnircraft.json could not be read"));
        String craft = host.run("packet craft Weapon_Mjolnir_Starky_Recipe_Generated_0");
        assertTrue(craft.contains("Crafted Weapon_Mjolnir_Starky x1 from [Ingredient_Bar_Iron x3, Ingredient_Bar_Gold x10]"), craft);
    }

    @Test
    @Order(4)
    void anOutsideDamageEditRegeneratesTheAssets() throws Exception {
        // The damage edit reaches the generated throw interaction asset as its Physical amount,
        // now 31.0.
        edit("mjolnirdamages.json", "\"Throw\": 25.0", "\"Throw\": 31.0");
        assertTrue(host.runUntil(PACKET, "Reloaded").contains("[to Alice] [Mjolnir] Reloaded mjolnirdamages.json."));
        assertTrue(Files.readString(data.resolve("GeneratedAssets/Server/Item/Interactions/Mjolnir_Throw_Damage.json"))
                .contains("\"Physical\": 31.0"));
    }

    @Test
    @Order(5)
    void anOutsideControlsEditMovesAbilityOneToTheNewBinding() throws Exception {
        // Swaps Groundslam and Throw between Ability 1 and the two-button hold, so after the
        // reload Ability 1 dispatches to the throw aim root.
        edit("mjolnircontrols.json", "\"Thor Groundslam\": \"Ability 1\"", "\"Thor Groundslam\": \"Hold Primary + Secondary\"");
        edit("mjolnircontrols.json", "\"Throw\": \"Hold Primary + Secondary\"", "\"Throw\": \"Ability 1\"");
        assertTrue(host.runUntil(PACKET, "Reloaded").contains("[to Alice] [Mjolnir] Reloaded mjolnircontrols.json."));
        String output = host.run("interact Mjolnir_Ability1_Configured_Target_Dispatch");
        assertTrue(output.contains("Root_Mjolnir_Control_Throw_Aim_Homing_Alt"), output);
    }

    @Test
    @Order(6)
    void shutdownStopsWatching() throws Exception {
        // After the stop, an outside edit followed by a wait produces no reload message on later
        // runs.
        host.stop();
        edit("mjolnirconfig.json", "\"Bifrost Tunnel\": false", "\"Bifrost Tunnel\": true");
        Thread.sleep(500);
        assertFalse(host.run(PACKET, PACKET).contains("Reloaded"));
    }
}
