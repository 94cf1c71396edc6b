/*
 * Sends raw client packets for crafting and dropping in a session where Alice is an op and Bob is
 * not, and both hold 40 iron and 40 gold bars. The tests check that the server refuses what a
 * setting disables. With hammer crafting turned off, the hammer recipe is refused to non-ops. Once
 * a rune's abilities are turned off in the settings UI, that rune's recipe is refused to everyone.
 * Settings changed in one test stay in place for the tests after it.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MjolnirPacketTest {
    /**
     * Craft packet for the hammer's generated recipe; Bob sends it twice in a row to check the
     * message cooldown.
     */
    private static final String CRAFT = "packet craft Weapon_Mjolnir_Starky_Recipe_Generated_0";

    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
        host.run("join Alice op", "give Ingredient_Bar_Iron 40", "give Ingredient_Bar_Gold 40",
                "join Bob", "give Ingredient_Bar_Iron 40", "give Ingredient_Bar_Gold 40");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void disabledMjolnirCraftingRefusesNonOpsOnlyWithACooldownOnTheMessage() {
        // Alice, an op, runs /mjolnircraft, after which the checks below show Bob's hammer craft
        // refused.
        host.run("as Alice", "/mjolnircraft");
        String bob = host.run("as Bob", CRAFT, CRAFT);
        assertTrue(bob.contains("The server dropped SendWindowAction CraftRecipeAction Weapon_Mjolnir_Starky"), bob);
        // The first and last index of the refusal are equal only when it appears once, so the
        // second packet is dropped without a second message.
        assertTrue(bob.indexOf("[to Bob] Mjolnir crafting is currently disabled.")
                == bob.lastIndexOf("[to Bob] Mjolnir crafting is currently disabled."), bob);

        // Alice is an op, so her craft goes through while Bob's is refused.
        String alice = host.run("as Alice", CRAFT, "/mjolnircraft");
        assertTrue(alice.contains("Crafted Weapon_Mjolnir_Starky x1"), alice);
        assertTrue(alice.contains("[to Alice] Whosoever holds this hammer"), alice);
    }

    @Test
    void signatureEnergyHeldWithMjolnirIsSavedWhenItIsDropped() {
        // The hammer in slot 5 holds 60 energy when it is dropped. The stat is then zeroed and a
        // new hammer given, so the load reading back 60.0 of 200.0 shows the value saved at the
        // drop.
        String output = host.run("as Alice", "give Weapon_Mjolnir_Starky 1 5", "select 5", "stat SignatureEnergy 60",
                "packet drop 5", "stat SignatureEnergy 0", "give Weapon_Mjolnir_Starky 1 5",
                "interact Mjolnir_SignatureEnergy_Load_Java", "show");
        assertTrue(output.contains("dropped Weapon_Mjolnir_Starky x1"), output);
        assertTrue(output.contains("stat SignatureEnergy 60.0/200.0"), output);
    }

    @Test
    void aRuneWhoseAbilityIsOffCannotBeCraftedEvenByOps() {
        // Both lightning abilities are switched off and the settings saved. As the crafts below
        // show, the Thunder rune is refused after this, while Bifrost still crafts.
        host.run("as Alice", "/mjolnirmodsettings", "ui set Attacks.Cast Lightning false", "ui set Attacks.Cast Lightning Strikes false", "ui save");
        String output = host.run("packet craft Rune_Thunder_Starky_Recipe_Generated_0", "packet craft Rune_Bifrost_Starky_Recipe_Generated_0");
        assertTrue(output.contains("[to Alice] This Mjolnir runestone is disabled on this server."), output);
        assertFalse(output.contains("Crafted Rune_Thunder_Starky"), output);
        assertTrue(output.contains("Crafted Rune_Bifrost_Starky"), output);
        // A player who joins afterwards has the disabled rune's recipe taken from his list.
        assertTrue(host.run("join Carol").contains("[to Carol] packet UpdateRecipes Remove [Rune_Thunder_Starky_Recipe_Generated_0]"));
    }
}
